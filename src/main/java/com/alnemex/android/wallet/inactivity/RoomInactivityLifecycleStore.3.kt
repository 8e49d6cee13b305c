package com.alnemex.android.wallet.inactivity

import androidx.room.withTransaction

/** Room-backed [InactivityLifecycleCoordinatorStore]. */
internal class RoomInactivityLifecycleStore(
    private val database: InactivityLifecycleDatabase
) : InactivityLifecycleCoordinatorStore {
    internal val dao: InactivityLifecycleDao = database.inactivityLifecycleDao()

    override suspend fun checkpointState(
        walletRootId: String,
        vaultId: String,
        revision: Long
    ): InactivityStoredState? {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        // Zero and negative revisions are rejected; only positive revisions are looked up.
        require(revision > 0)
        // The transaction gives every read inside loadCheckpoint the same snapshot.
        return database.withTransaction {
            loadCheckpoint(walletRootId, vaultId, revision)
        }
    }

    override suspend fun apply(
        expectedRevision: Long,
        expectedStateHash: String,
        previous: InactivityStoredState?,
        resulting: InactivityStoredState,
        event: InactivityLifecycleEvent
    ): InactivityLifecycleWriteResult {
        val write = preparedWrite(expectedRevision, expectedStateHash, previous, resulting, event)
        return constraintAsConflict {
            database.withTransaction { applyWrite(this, write) }
        }
    }

    override suspend fun applyObservation(
        expectedRevision: Long,
        expectedStateHash: String,
        previous: InactivityStoredState?,
        resulting: InactivityStoredState,
        event: InactivityLifecycleEvent,
        winnerIntentId: String?
    ): InactivityLifecycleWriteResult {
        require(event.type == InactivityLifecycleEventType.TRANSITION_OBSERVED)
        val operation = requireNotNull(event.operation)
        // An EXTERNAL_SPEND observation must come without a winner intent, and any other operation
        // must name one.
        require((operation == InactivityLifecycleOperation.EXTERNAL_SPEND) ==
            (winnerIntentId == null))
        winnerIntentId?.let(::requireInactivityIdentifier)
        // The write is prepared before the transaction, so invalid arguments throw before any
        // database work is done.
        val write = preparedWrite(expectedRevision, expectedStateHash, previous, resulting, event)
        return constraintAsConflict {
            database.withTransaction { applyObservationWrite(this, write, winnerIntentId) }
        }
    }

    override suspend fun registerIntent(
        intent: InactivityLifecycleIntent
    ): InactivityLifecycleWriteResult {
        intent.validate()
        // Only PENDING intents can be registered through this method.
        require(intent.status == InactivityIntentStatus.PENDING)
        val entity = InactivityLifecycleCodec.intentEntity(intent)
        return constraintAsConflict {
            database.withTransaction { registerIntentWrite(this, intent, entity) }
        }
    }

    override suspend fun resolveIntent(
        walletRootId: String,
        vaultId: String,
        intentId: String,
        status: InactivityIntentStatus,
        resolvedAtMillis: Long
    ): InactivityLifecycleWriteResult {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireInactivityIdentifier(intentId)
        // Only cancellation is accepted here; other statuses are rejected before the database is
        // touched.
        require(status == InactivityIntentStatus.CANCELLED)
        requireNonNegative(resolvedAtMillis)
        return constraintAsConflict {
            database.withTransaction {
                resolveIntentWrite(
                    this,
                    walletRootId,
                    vaultId,
                    intentId,
                    status,
                    resolvedAtMillis
                )
            }
        }
    }

    suspend fun pendingIntents(
        walletRootId: String,
        vaultId: String,
        limit: Int = 128
    ): List<InactivityLifecycleIntent> {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        // The cap of 128 matches the fixed fetch of 129 rows below.
        require(limit in 1..128)
        return database.withTransaction {
            // Reads one row past the largest allowed page, validates all of them, then trims to limit.
            decodeIntents(dao.pendingIntents(walletRootId, vaultId, 129))
                .also { intents ->
                    if (intents.any { it.status != InactivityIntentStatus.PENDING }) {
                        // One resolved row fails the whole read instead of being filtered out.
                        invalidInactivityRecord("pending intent query returned a resolved intent")
                    }
                }
                .take(limit)
        }
    }

    suspend fun intentsForGeneration(
        walletRootId: String,
        vaultId: String,
        generation: Long,
        limit: Int = 128
    ): List<InactivityLifecycleIntent> {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireNonNegative(generation)
        require(limit in 1..128)
        return database.withTransaction {
            // As in pendingIntents, up to 129 rows are fetched and every one is decoded before
            // trimming to limit.
            decodeIntents(dao.intentsForGeneration(walletRootId, vaultId, generation, 129))
                .take(limit)
        }
    }
}
