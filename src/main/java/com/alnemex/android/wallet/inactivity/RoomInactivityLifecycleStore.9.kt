package com.alnemex.android.wallet.inactivity

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDisposition
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure

/**
 * Room-backed store for inactivity lifecycle state, checkpoints and intents.
 */
class RoomInactivityLifecycleStore internal constructor(
    private val dao: InactivityLifecycleDao,
) : InactivityLifecycleCoordinatorStore {
    /**
     * Kinds are checked in a fixed order, CONFLICT then STALE then RECONCILIATION_REQUIRED,
     * whatever their position in the list; any other disposition passes.
     */
    private fun List<ProgrammableBackupLifecycleRestoreDecision>.requireInsertOrIdempotent() {
        firstOrNull {
            it.disposition == ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
        }?.let {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
        firstOrNull {
            it.disposition == ProgrammableBackupLifecycleRestoreDisposition.STALE
        }?.let {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.STALE_BACKUP)
        }
        firstOrNull {
            it.disposition ==
                ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
        }?.let {
            failProgrammableBackupRestore(
                ProgrammableBackupLifecycleRestoreFailure.RECONCILIATION_REQUIRED,
            )
        }
    }

    /**
     * Only immutable policy and beneficiaries are compared; mutable state may differ.
     */
    private fun InactivityStoredState.hasSameIdentityAndPolicy(
        other: InactivityStoredState,
    ): Boolean =
        state.hasSameImmutablePolicy(other.state) && beneficiaries == other.beneficiaries

    private fun InactivityStoredState.decodedState(): InactivityLifecycleDecodedState =
        InactivityLifecycleDecodedState(
            state = state,
            beneficiaries = beneficiaries,
        )

    /** Loads the mutable state without reading a checkpoint or any intent history. */
    internal suspend fun loadState(
        walletRootId: String,
        vaultId: String,
    ): InactivityStoredState? =
        dao.state(walletRootId, vaultId)?.let { decodeState(it) }

    private suspend fun decodeState(entity: InactivityStateEntity): InactivityStoredState {
        val beneficiaries = dao.beneficiaries(entity.columns.walletRootId, entity.columns.vaultId)
        return InactivityLifecycleCodec.decodeState(entity, beneficiaries)
    }

    private suspend fun loadCheckpoint(
        walletRootId: String,
        vaultId: String,
        revision: Long,
    ): InactivityStoredState? =
        dao.checkpoint(walletRootId, vaultId, revision)?.let { entity ->
            InactivityLifecycleCodec.decodeCheckpoint(
                entity,
                dao.checkpointBeneficiaries(walletRootId, vaultId, revision),
            )
        }

    private suspend fun loadCheckpointByStateHash(
        walletRootId: String,
        vaultId: String,
        stateHash: String,
    ): InactivityStoredState? =
        dao.checkpointByStateHash(walletRootId, vaultId, stateHash)?.let { entity ->
            if (entity.stateHash != stateHash) {
                // The returned row's hash is checked again, so a mismatched row fails instead of
                // being decoded as the requested checkpoint.
                invalidInactivityRecord("checkpoint state hash query returned a foreign checkpoint")
            }
            // Beneficiaries are looked up by the stored row's revision, since the lookup key here
            // is the hash.
            InactivityLifecycleCodec.decodeCheckpoint(
                entity,
                dao.checkpointBeneficiaries(
                    walletRootId,
                    vaultId,
                    entity.columns.revision,
                ),
            )
        }

    /** Decodes intent rows, rejecting more than 128 of them as an invalid record. */
    internal fun List<InactivityIntentEntity>.decodeIntents(): List<InactivityLifecycleIntent> {
        if (size > 128) invalidInactivityRecord("intent bound exceeded")
        return map(InactivityLifecycleCodec::decodeIntent)
    }

    private suspend fun loadIntentsForOutpoint(
        walletRootId: String,
        vaultId: String,
        contractOutpoint: InactivityContractOutpoint,
    ): List<InactivityLifecycleIntent> {
        // Asks for 129 rows, one past the bound, so an overflow reaches decodeIntents and is
        // rejected instead of being silently truncated.
        val entities =
            dao.intentsForOutpoint(
                walletRootId = walletRootId,
                vaultId = vaultId,
                transactionId = contractOutpoint.transactionId,
                outputIndex = contractOutpoint.index.toLong(),
                max = 129,
            )
        // Each decoded intent must match the requested wallet, vault and outpoint, or the whole
        // load fails.
        return entities.decodeIntents().onEach { intent ->
            if (intent.walletRootId != walletRootId ||
                intent.vaultId != vaultId ||
                intent.contractOutpoint != contractOutpoint
            ) {
                invalidInactivityRecord("outpoint intent query returned a foreign intent")
            }
        }
    }

    /** Deletes the oldest resolved intents so that one more fits under the 128-intent bound. */
    internal suspend fun makeIntentCapacity(walletRootId: String, vaultId: String) {
        val count = dao.intentCount(walletRootId, vaultId)
        // Below the bound there is room already and nothing is deleted.
        if (count < 128) return
        // Deletes enough to leave 127, e.g. 128 stored deletes 1 and 130 deletes 3, so one new
        // intent stays within 128.
        dao.deleteOldestResolvedIntents(
            walletRootId = walletRootId,
            vaultId = vaultId,
            count = count - 127,
        )
    }
}
