package com.alnemex.android.wallet.inactivity

import android.database.sqlite.SQLiteConstraintException

import androidx.room.withTransaction

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDisposition
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreWriteResult

class RoomInactivityLifecycleStore(
    private val database: InactivityLifecycleDatabase,
    private val dao: InactivityLifecycleDao
) : InactivityLifecycleCoordinatorStore {
    /**
     * Validation runs before the transaction; the insert-or-idempotent check runs inside it, so it
     * and the inserts see the same rows. Any other disposition fails the whole batch.
     */
    suspend fun restoreProgrammableBackupFreshOrIdempotent(candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>): ProgrammableBackupLifecycleRestoreWriteResult {
        val records = validateProgrammableBackupRestoreBatch(candidates)
        return try {
            database.withTransaction {
                val decisions = programmableBackupRestoreDecisions(records)
                requireInsertOrIdempotent(decisions)
                var inserted = 0
                records.zip(decisions).forEach { (record, decision) ->
                    if (decision.disposition != ProgrammableBackupLifecycleRestoreDisposition.INSERT) return@forEach
                    // An ignored insert (-1) means the state already exists.
                    if (dao.insertState(InactivityLifecycleCodec.stateEntity(record.current)) == -1L) {
                        // Throwing inside withTransaction rolls back every row this batch already
                        // inserted.
                        failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
                    }
                    dao.insertBeneficiaries(InactivityLifecycleCodec.beneficiaryEntities(record.current))
                    val previous = record.previous
                    if (previous != null) {
                        dao.insertCheckpoint(InactivityLifecycleCodec.checkpointEntity(previous))
                        dao.insertCheckpointBeneficiaries(InactivityLifecycleCodec.checkpointBeneficiaryEntities(previous))
                    }
                    inserted += 1
                }
                // Zero inserts means every candidate was already stored as given.
                if (inserted == 0) {
                    ProgrammableBackupLifecycleRestoreWriteResult.Idempotent
                } else {
                    ProgrammableBackupLifecycleRestoreWriteResult.Applied(inserted)
                }
            }
        } catch (exception: ProgrammableBackupLifecycleRestoreException) {
            // Restore failures are rethrown unchanged so that only constraint violations become
            // CONFLICT.
            throw exception
        } catch (_: SQLiteConstraintException) {
            // A duplicate beneficiary or checkpoint row lands here after the rollback.
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
    }

    override suspend fun dueStates(walletRootId: String, nowMillis: Long, limit: Int): List<InactivityStoredState> {
        requireInactivityIdentifier(walletRootId)
        requireNonNegative(nowMillis)
        require(limit in 1..128)
        return database.withTransaction {
            // Each query is capped at limit, so the merged list holds up to 2 × limit rows. With
            // limit 3, six rows are deduplicated, ordered by next check time then vault id, and
            // the first three are kept.
            val armed = dao.dueArmedStates(walletRootId, nowMillis, limit)
            val recovery = dao.dueRecoveryReadyStates(walletRootId, nowMillis, limit)
            (armed + recovery)
                .distinctBy { it.columns.walletRootId to it.columns.vaultId }
                .sortedWith(
                    compareBy<InactivityStateEntity> { it.columns.nextCheckAtMillis }
                        .thenBy { it.columns.vaultId }
                )
                .take(limit)
                .map { entity ->
                    decodeState(entity).also { stored ->
                        if (stored.state.status.isTerminal || stored.state.nextCheckAtMillis > nowMillis) {
                            // This rejects a terminal or not-yet-due state that either query
                            // returned.
                            invalidInactivityRecord("due query returned an ineligible state")
                        }
                    }
                }
        }
    }
}
