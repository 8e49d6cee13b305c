package com.alnemex.android.wallet.inactivity

import androidx.room.withTransaction
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision

class RoomInactivityLifecycleStore(
    private val database: InactivityLifecycleDatabase,
) : InactivityLifecycleCoordinatorStore {
    private val dao = database.inactivityLifecycleDao()

    suspend fun hasStates(walletRootId: String): Boolean {
        requireInactivityIdentifier(walletRootId)
        return dao.hasStatesForRoot(walletRootId)
    }

    suspend fun registerInitial(value: InactivityStoredState): InactivityLifecycleWriteResult {
        // Validation and encoding run outside the transaction, so malformed input fails before any
        // write starts.
        value.validateInitial()
        val state = InactivityLifecycleCodec.stateEntity(value)
        val beneficiaries = InactivityLifecycleCodec.beneficiaryEntities(value)
        return constraintAsConflict {
            database.withTransaction {
                writeInitialState(
                    value = value,
                    state = state,
                    beneficiaries = beneficiaries,
                )
            }
        }
    }

    override suspend fun currentState(
        walletRootId: String,
        vaultId: String,
    ): InactivityStoredState {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        return database.withTransaction {
            loadState(
                walletRootId = walletRootId,
                vaultId = vaultId,
            )
        }
    }

    suspend fun programmableBackupStates(
        walletRootId: String,
        limit: Int = 512,
    ): List<ProgrammableBackupInactivityVaultRestoreCandidate> {
        requireInactivityIdentifier(walletRootId)
        // Zero, negative or over-512 limits throw IllegalArgumentException.
        require(limit in 1..512)
        return database.withTransaction {
            // One extra row is fetched so that an exceeded bound can be detected.
            val states = dao.programmableBackupStates(
                walletRootId = walletRootId,
                limit = limit + 1,
            )
            // Too many rows is an error rather than a truncated list. With limit 512, up to 513
            // rows are read, and a 513th row fails the whole call.
            if (states.size > limit) {
                invalidInactivityRecord("programmable backup state bound exceeded")
            }
            states.map { entity ->
                val state = decodeState(entity)
                // This rechecks the decoded root ID instead of relying on the query's filter
                // alone.
                if (state.state.walletRootId != walletRootId) {
                    invalidInactivityRecord("programmable backup query returned a foreign state")
                }
                // A state with no previous hash gets a null predecessor, and no checkpoint is
                // looked up.
                val previous = state.state.previousStateHash?.let { previousHash ->
                    val checkpoint = loadCheckpointByStateHash(
                        walletRootId = walletRootId,
                        vaultId = state.state.vaultId,
                        stateHash = previousHash,
                    ) ?: invalidInactivityRecord(
                        "programmable backup predecessor checkpoint is missing",
                    )
                    // A predecessor must carry the expected hash, a strictly lower revision, a
                    // timestamp no later than the current state's, and the same identity and
                    // policy. Equal timestamps are accepted.
                    if (
                        checkpoint.stateHash != previousHash ||
                        checkpoint.state.revision >= state.state.revision ||
                        checkpoint.state.updatedAtMillis > state.state.updatedAtMillis ||
                        !hasSameIdentityAndPolicy(checkpoint, state)
                    ) {
                        invalidInactivityRecord(
                            "programmable backup predecessor checkpoint is inconsistent",
                        )
                    }
                    checkpoint.decodedState()
                }
                ProgrammableBackupInactivityVaultRestoreCandidate(
                    state = state.decodedState(),
                    predecessor = previous,
                )
            }
        }
    }

    suspend fun preflightProgrammableBackupRestore(
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> {
        // The batch is validated before the transaction opens, so a bad batch never starts one.
        val records = validateProgrammableBackupRestoreBatch(candidates)
        return database.withTransaction {
            programmableBackupRestoreDecisions(records)
        }
    }

}
