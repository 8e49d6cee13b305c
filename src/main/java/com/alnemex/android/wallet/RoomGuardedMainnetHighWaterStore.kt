/*
 * Keeps a single MAC-authenticated high-water row in a Room database, holding the latest accepted
 * mark for a verified config and the highest clock time seen, with each change raising a
 * generation counter. Every public call first gets the authenticator through readyAuthenticator.
 * On first use, that method checks the row count, looks up or creates the key, inserts an empty
 * row when initialization is allowed, and runs SQLite integrity checks. load, record and observe
 * then each run in one Room transaction that checks capacity and reads and authenticates the row;
 * writes do a compare-and-swap replace followed by a re-read that must match. Failures are raised
 * through guardedMainnetHighWaterFailure, with SQLite exceptions mapped by storeBoundary, and a
 * throw inside a transaction rolls back its writes.
 */
package com.alnemex.android.wallet

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * allowInitialization decides whether a missing row and a missing key may be created; clock
 * supplies observation times and is read once per record or observe call.
 */
internal class RoomGuardedMainnetHighWaterStore internal constructor(
    private val database: GuardedMainnetHighWaterDatabase,
    private val scope: GuardedMainnetHighWaterScope,
    private val keyProvider: GuardedMainnetHighWaterKeyProvider,
    private val allowInitialization: Boolean,
    private val clock: () -> Long,
) {
    /**
     * allowInitialization is true only when openedDatabase reports no artifact present, so an
     * existing artifact forbids creating a fresh row or key.
     */
    constructor(
        openedDatabase: GuardedMainnetHighWaterOpenedDatabase,
        context: GuardedMainnetConfigContext,
        keyProvider: GuardedMainnetHighWaterKeyProvider =
            AndroidKeystoreGuardedMainnetHighWaterKeyProvider(),
        clock: () -> Long = System::currentTimeMillis,
    ) : this(
        database = openedDatabase.database,
        scope = GuardedMainnetHighWaterScope.from(context),
        keyProvider = keyProvider,
        allowInitialization = !openedDatabase.artifactPresent,
        clock = clock,
    )

    private val dao: GuardedMainnetHighWaterDao = database.highWaterDao()
    /**
     * Serializes first-time setup so only one caller at a time runs the body of
     * readyAuthenticator.
     */
    private val initializationMutex = Mutex()

    // Digest of the scope this store is bound to.
    internal val boundScopeDigest: ByteArray get() = scope.digest

    /**
     * Set only after setup has fully succeeded; volatile so the unlocked fast path in
     * readyAuthenticator sees a value published by another thread.
     */
    @Volatile
    private var initializedAuthenticator: GuardedMainnetHighWaterAuthenticator? = null

    /**
     * Returns the stored snapshot without writing; the transaction keeps the capacity check and
     * the authenticated read consistent with each other.
     */
    suspend fun load(): GuardedMainnetHighWaterSnapshot {
        val authenticator = readyAuthenticator()
        return storeBoundary {
            database.withTransaction {
                validateCapacity()
                readAuthenticated(authenticator).snapshot
            }
        }
    }

    suspend fun record(
        config: VerifiedGuardedMainnetConfig,
    ): GuardedMainnetHighWaterResult {
        val authenticator = readyAuthenticator()
        return storeBoundary {
            database.withTransaction {
                validateCapacity()
                val current = readAuthenticated(authenticator)
                // Read once so the candidate, the disposition and the new highestObservedAtMillis
                // all use the same instant.
                val observedAtMillis = clock()
                val candidate = GuardedMainnetHighWaterContract.candidate(
                    config = config,
                    scope = scope,
                    observedAtMillis = observedAtMillis,
                )
                val disposition = GuardedMainnetHighWaterContract.disposition(
                    current = current.snapshot,
                    candidate = candidate,
                    observedAtMillis = observedAtMillis,
                )
                // Unchanged writes nothing and returns the stored snapshot, so the generation does
                // not advance.
                if (disposition == GuardedMainnetHighWaterDisposition.Unchanged) {
                    return@withTransaction GuardedMainnetHighWaterResult(
                        disposition = disposition,
                        snapshot = current.snapshot,
                    )
                }
                // The generation grows by one per write (for example 4 becomes 5), and replace
                // uses the old value to detect a concurrent writer.
                val next = GuardedMainnetHighWaterSnapshot(
                    mark = candidate,
                    highestObservedAtMillis = observedAtMillis,
                    generation = nextGeneration(current.snapshot.generation),
                )
                replace(current, next, authenticator)
                // Re-reading inside the same transaction proves the row now decodes and
                // authenticates to exactly next; on a mismatch, the thrown failure rolls the
                // replace back.
                val roundTrip = readAuthenticated(authenticator)
                if (roundTrip.snapshot != next) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.PersistenceFailed,
                    )
                }
                GuardedMainnetHighWaterResult(disposition, next)
            }
        }
    }

    suspend fun observe(): GuardedMainnetHighWaterResult {
        val authenticator = readyAuthenticator()
        return storeBoundary {
            database.withTransaction {
                validateCapacity()
                val current = readAuthenticated(authenticator)
                val observedAtMillis = clock()
                // Zero or negative clock values are rejected before any comparison, so the empty
                // row's 0 never counts as a real observation.
                if (observedAtMillis <= 0L) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.InvalidObservationTime,
                    )
                }
                // Worked example with a stored value of 1000: a clock of 999 fails as
                // ClockRollback, 1000 returns Unchanged without a write, and 1001 stores 1001 with
                // the same mark and the next generation.
                if (observedAtMillis < current.snapshot.highestObservedAtMillis) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.ClockRollback,
                    )
                }
                if (observedAtMillis == current.snapshot.highestObservedAtMillis) {
                    return@withTransaction GuardedMainnetHighWaterResult(
                        disposition = GuardedMainnetHighWaterDisposition.Unchanged,
                        snapshot = current.snapshot,
                    )
                }
                val next = GuardedMainnetHighWaterSnapshot(
                    mark = current.snapshot.mark,
                    highestObservedAtMillis = observedAtMillis,
                    generation = nextGeneration(current.snapshot.generation),
                )
                replace(current, next, authenticator)
                if (readAuthenticated(authenticator).snapshot != next) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.PersistenceFailed,
                    )
                }
                GuardedMainnetHighWaterResult(
                    disposition = GuardedMainnetHighWaterDisposition.Observed,
                    snapshot = next,
                )
            }
        }
    }

    /**
     * Double-checked lazy setup: the unlocked read serves callers after the first success, and the
     * second read under the mutex stops a waiter from repeating setup that another caller just
     * finished. NonCancellable keeps a caller's cancellation from stopping setup between key
     * creation and row insertion, and Dispatchers.IO runs the keystore and database work off the
     * caller's thread.
     */
    private suspend fun readyAuthenticator(): GuardedMainnetHighWaterAuthenticator {
        initializedAuthenticator?.let { return it }
        return withContext(NonCancellable + Dispatchers.IO) {
            initializationMutex.withLock {
                initializedAuthenticator?.let { return@withContext it }
                // Counted outside any transaction only to choose how to get the key; the count is
                // taken again inside the transaction because it may change in between.
                val preflightRows = storeBoundary { dao.rowCount() }
                if (preflightRows !in 0..1) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.CorruptRecord,
                    )
                }
                val key = acquireKey(preflightRows)
                val authenticator = GuardedMainnetHighWaterAuthenticator(key)
                storeBoundary {
                    database.withTransaction {
                        // With allowInitialization, 0 rows gets an empty row inserted; without it,
                        // a vanished row is ArtifactStateChanged. More than one row is
                        // CorruptRecord.
                        when (dao.rowCount()) {
                            1 -> Unit
                            0 -> {
                                if (!allowInitialization) {
                                    guardedMainnetHighWaterFailure(
                                        GuardedMainnetHighWaterFailure.ArtifactStateChanged,
                                    )
                                }
                                try {
                                    dao.insert(emptyEntity(authenticator))
                                } catch (_: SQLiteConstraintException) {
                                    // A concurrent initializer won the primary-key race.
                                    // The authenticated singleton read below decides admission.
                                }
                            }
                            else -> guardedMainnetHighWaterFailure(
                                GuardedMainnetHighWaterFailure.CorruptRecord,
                            )
                        }
                        // In every branch, the row must then authenticate with this key and the
                        // file must pass SQLite's checks; otherwise setup fails,
                        // initializedAuthenticator stays null and a later call retries.
                        validateCapacity()
                        readAuthenticated(authenticator)
                        validateSQLite()
                    }
                }
                initializedAuthenticator = authenticator
                authenticator
            }
        }
    }

    /**
     * Matches the key state against the row count. An existing key with an empty store that may be
     * initialized is ArtifactStateChanged. A missing key is created only when initialization is
     * allowed and no row exists; otherwise the result is KeyUnavailable. Unusable from either
     * lookup or creation yields KeyUnusable.
     */
    private fun acquireKey(rowCount: Int): SecretKey =
        when (val state = keyProvider.lookup()) {
            is GuardedMainnetHighWaterKeyState.Available -> {
                if (allowInitialization && rowCount == 0) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.ArtifactStateChanged,
                    )
                }
                state.key
            }
            GuardedMainnetHighWaterKeyState.Unusable ->
                guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.KeyUnusable)
            GuardedMainnetHighWaterKeyState.Absent -> {
                if (!allowInitialization || rowCount != 0) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.KeyUnavailable,
                    )
                }
                when (val created = keyProvider.createAfterSidecarAbsenceProof()) {
                    is GuardedMainnetHighWaterKeyState.Available -> created.key
                    GuardedMainnetHighWaterKeyState.Absent ->
                        guardedMainnetHighWaterFailure(
                            GuardedMainnetHighWaterFailure.KeyUnavailable,
                        )
                    GuardedMainnetHighWaterKeyState.Unusable ->
                        guardedMainnetHighWaterFailure(
                            GuardedMainnetHighWaterFailure.KeyUnusable,
                        )
                }
            }
        }

    /**
     * Checks run from structure to content: exactly one row, singleton id and schema version 1, a
     * matching scope digest, a decodable snapshot, then the MAC over the scope digest and
     * snapshot. A scope mismatch is reported as ScopeMismatch; every other defect is
     * CorruptRecord.
     */
    private suspend fun readAuthenticated(
        authenticator: GuardedMainnetHighWaterAuthenticator,
    ): AuthenticatedEntity {
        if (dao.rowCount() != 1) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        }
        val entity = dao.singleton()
            ?: guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        if (
            entity.singletonId != 1 ||
            entity.schemaVersion != 1
        ) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        }
        if (!entity.scopeDigest.contentEquals(scope.digest)) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.ScopeMismatch)
        }
        val snapshot = entity.validatedSnapshot()
        if (!authenticator.validates(entity.recordMac, scope.digest, snapshot)) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        }
        return AuthenticatedEntity(entity, snapshot)
    }

    /**
     * A null mark is written as initialized 0 with zero digests, an empty key id and zero times,
     * which is the exact form validatedSnapshot accepts for an empty mark. The generation and MAC
     * read earlier are passed as expected values, and any updated count other than one is a
     * ConcurrentConflict.
     */
    private suspend fun replace(
        current: AuthenticatedEntity,
        next: GuardedMainnetHighWaterSnapshot,
        authenticator: GuardedMainnetHighWaterAuthenticator,
    ) {
        if (!GuardedMainnetHighWaterContract.validSnapshot(next)) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        }
        val updated = dao.replaceExact(
            expectedGeneration = current.snapshot.generation,
            expectedRecordMac = current.entity.recordMac,
            initialized = if (next.mark == null) 0 else 1,
            revision = next.mark?.revision ?: 0L,
            envelopeDigest = next.mark?.envelopeDigest
                ?: GuardedMainnetHighWaterContract.zeroDigest,
            signingKeyId = next.mark?.signingKeyId ?: "",
            signerPublicKeyDigest = next.mark?.signerPublicKeyDigest
                ?: GuardedMainnetHighWaterContract.zeroDigest,
            issuedAtMillis = next.mark?.issuedAtMillis ?: 0L,
            expiresAtMillis = next.mark?.expiresAtMillis ?: 0L,
            highestObservedAtMillis = next.highestObservedAtMillis,
            generation = next.generation,
            recordMac = authenticator.mac(scope.digest, next),
        )
        if (updated != 1) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.ConcurrentConflict)
        }
    }

    /**
     * Limits the store to one row and a database of 1 to 64 pages; a page_count of 65, or a query
     * returning no row, fails with CapacityExceeded.
     */
    private suspend fun validateCapacity() {
        if (dao.rowCount() > 1) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CapacityExceeded)
        }
        database.openHelper.writableDatabase.query("PRAGMA page_count").use { cursor ->
            if (
                !cursor.moveToFirst() ||
                cursor.getLong(0) !in 1L..64L
            ) {
                guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CapacityExceeded)
            }
        }
    }

    private fun validateSQLite() {
        listOf(
            "PRAGMA quick_check(1)",
            "PRAGMA integrity_check(1)",
        ).forEach { statement ->
            database.openHelper.writableDatabase.query(statement).use { cursor ->
                if (!cursor.moveToFirst() || cursor.getString(0) != "ok") {
                    guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptSchema)
                }
            }
        }
    }

    /**
     * Builds the uninitialized row (no mark, zero observation time, generation 0) with a MAC
     * computed over the same empty snapshot that validatedSnapshot will decode from these fields.
     * The zero digests are copied so the entity holds its own arrays.
     */
    private fun emptyEntity(
        authenticator: GuardedMainnetHighWaterAuthenticator,
    ): GuardedMainnetHighWaterEntity =
        GuardedMainnetHighWaterEntity(
            singletonId = 1,
            schemaVersion = 1,
            initialized = 0,
            scopeDigest = scope.digest,
            revision = 0L,
            envelopeDigest = GuardedMainnetHighWaterContract.zeroDigest.copyOf(),
            signingKeyId = "",
            signerPublicKeyDigest = GuardedMainnetHighWaterContract.zeroDigest.copyOf(),
            issuedAtMillis = 0L,
            expiresAtMillis = 0L,
            highestObservedAtMillis = 0L,
            generation = 0L,
            recordMac = authenticator.mac(
                scope.digest,
                GuardedMainnetHighWaterSnapshot(
                    mark = null,
                    highestObservedAtMillis = 0L,
                    generation = 0L,
                ),
            ),
        )

    /**
     * Decodes the row columns into a snapshot. initialized 0 requires every mark field to be zero
     * or empty and gives a null mark, 1 builds a mark that must pass validMark, and any other
     * value, such as 2, is CorruptRecord. The finished snapshot must also pass validSnapshot.
     */
    private fun GuardedMainnetHighWaterEntity.validatedSnapshot():
        GuardedMainnetHighWaterSnapshot {
        val mark = when (initialized) {
            0 -> {
                if (
                    revision != 0L ||
                    !envelopeDigest.contentEquals(GuardedMainnetHighWaterContract.zeroDigest) ||
                    signingKeyId.isNotEmpty() ||
                    !signerPublicKeyDigest.contentEquals(
                        GuardedMainnetHighWaterContract.zeroDigest,
                    ) ||
                    issuedAtMillis != 0L ||
                    expiresAtMillis != 0L
                ) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.CorruptRecord,
                    )
                }
                null
            }
            1 -> GuardedMainnetHighWaterMark(
                revision = revision,
                envelopeDigest = envelopeDigest,
                signingKeyId = signingKeyId,
                signerPublicKeyDigest = signerPublicKeyDigest,
                issuedAtMillis = issuedAtMillis,
                expiresAtMillis = expiresAtMillis,
            ).also {
                if (!GuardedMainnetHighWaterContract.validMark(it)) {
                    guardedMainnetHighWaterFailure(
                        GuardedMainnetHighWaterFailure.CorruptRecord,
                    )
                }
            }
            else -> guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
        }
        return GuardedMainnetHighWaterSnapshot(
            mark = mark,
            highestObservedAtMillis = highestObservedAtMillis,
            generation = generation,
        ).also {
            if (!GuardedMainnetHighWaterContract.validSnapshot(it)) {
                guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CorruptRecord)
            }
        }
    }

    /**
     * Refuses to step from a negative generation or from Long.MAX_VALUE, so the counter cannot
     * wrap to a negative value; otherwise, for example, 0 becomes 1.
     */
    private fun nextGeneration(current: Long): Long {
        if (current < 0L || current == Long.MAX_VALUE) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.CapacityExceeded)
        }
        return current + 1L
    }

    /**
     * Passes store failures through unchanged and maps SQLite errors, keeping the cause: a
     * constraint violation becomes ConcurrentConflict and any other SQLiteException becomes
     * PersistenceFailed. The constraint catch must come before the broader SQLiteException catch
     * because it is a subclass. Other exception types propagate as they are.
     */
    private suspend fun <T> storeBoundary(block: suspend () -> T): T =
        try {
            block()
        } catch (failure: GuardedMainnetHighWaterException) {
            throw failure
        } catch (failure: SQLiteConstraintException) {
            guardedMainnetHighWaterFailure(
                GuardedMainnetHighWaterFailure.ConcurrentConflict,
                failure,
            )
        } catch (failure: SQLiteException) {
            guardedMainnetHighWaterFailure(
                GuardedMainnetHighWaterFailure.PersistenceFailed,
                failure,
            )
        }

    /**
     * Keeps the raw row next to its decoded snapshot because replace needs the stored recordMac as
     * its expected value.
     */
    private data class AuthenticatedEntity(
        val entity: GuardedMainnetHighWaterEntity,
        val snapshot: GuardedMainnetHighWaterSnapshot,
    )
}
