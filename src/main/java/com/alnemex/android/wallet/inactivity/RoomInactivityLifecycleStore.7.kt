package com.alnemex.android.wallet.inactivity

import androidx.room.withTransaction
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure

class RoomInactivityLifecycleStore internal constructor(
    private val database: InactivityLifecycleDatabase,
) : InactivityLifecycleCoordinatorStore {

    internal val dao: InactivityLifecycleDao = database.dao()

    private suspend fun supersedePendingIntents(
        intents: List<InactivityLifecycleIntent>,
        excludedIntentId: String?,
        resolvedAtMillis: Long,
    ): Boolean {
        // Only pending intents other than excludedIntentId are superseded, all with the same
        // resolution time.
        val pending = intents.filter {
            it.status == InactivityIntentStatus.PENDING && it.intentId != excludedIntentId
        }
        // An intent created after the resolution time cannot be superseded by it.
        if (pending.any { resolvedAtMillis < it.createdAtMillis }) return false
        for (intent in pending) {
            val superseded = intent.copy(
                status = InactivityIntentStatus.SUPERSEDED,
                resolvedAtMillis = resolvedAtMillis,
                updatedAtMillis = resolvedAtMillis,
            )
            superseded.validate()
            // Stops at the first update that doesn't touch exactly one row. Earlier supersessions
            // remain unless the caller's transaction rolls back.
            if (dao.updateIntent(InactivityLifecycleCodec.intentEntity(superseded)) != 1) return false
        }
        return true
    }

    suspend fun clear(walletRootId: String) {
        requireInactivityIdentifier(walletRootId)
        database.withTransaction { dao.clear(walletRootId) }
    }

    internal suspend fun replaceProgrammableBackupPostimage(
        walletRootId: String,
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ) {
        requireInactivityIdentifier(walletRootId)
        val records = if (candidates.isEmpty()) {
            emptyList()
        } else {
            // Every record must belong to walletRootId. A mismatch fails as INVALID_BATCH before
            // anything is written.
            validateProgrammableBackupRestoreBatch(candidates).onEach { record ->
                if (record.current.state.walletRootId != walletRootId) {
                    failProgrammableBackupRestore(
                        ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH
                    )
                }
            }
        }
        database.withTransaction {
            // Replace everything stored for the wallet with the restored records.
            dao.clear(walletRootId)
            // Empty candidates leave the wallet cleared with nothing inserted.
            if (records.isEmpty()) return@withTransaction
            requireInsertOrIdempotent(programmableBackupRestoreDecisions(records))
            // For each record, the state goes in first, then its beneficiaries, the previous
            // checkpoint if any, then the current one. An insert returning -1 fails as CONFLICT
            // inside the transaction, undoing the clear too.
            records.forEach { record ->
                check(dao.insertState(InactivityLifecycleCodec.stateEntity(record.current)) != -1L) {
                    failProgrammableBackupRestore(
                        ProgrammableBackupLifecycleRestoreFailure.CONFLICT
                    )
                }
                dao.insertBeneficiaries(InactivityLifecycleCodec.beneficiaryEntities(record.current))
                record.previous?.let {
                    dao.insertCheckpoint(InactivityLifecycleCodec.checkpointEntity(it))
                    dao.insertCheckpointBeneficiaries(InactivityLifecycleCodec.checkpointBeneficiaryEntities(it))
                }
                dao.insertCheckpoint(InactivityLifecycleCodec.checkpointEntity(record.current))
                dao.insertCheckpointBeneficiaries(InactivityLifecycleCodec.checkpointBeneficiaryEntities(record.current))
            }
        }
        // Runs after the transaction has committed. The read-back states must equal the candidates
        // ordered by stateId, otherwise the restore fails as CONFLICT with the replacement already
        // stored.
        check(programmableBackupStates(walletRootId) == candidates.sortedBy(InactivityLifecycleState::stateId)) {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
    }
}
