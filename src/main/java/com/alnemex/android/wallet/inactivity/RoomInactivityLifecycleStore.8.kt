package com.alnemex.android.wallet.inactivity

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDisposition
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreTarget
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialValidation

class RoomInactivityLifecycleStore
    internal constructor(
        internal val dao: InactivityLifecycleDao,
    ) : InactivityLifecycleCoordinatorStore {
        // Every candidate must share the batch's wallet root, chain onto its previous state,
        // and claim a vault, outpoint and covenant no other candidate in the batch uses.
        private fun validateProgrammableBackupRestoreBatch(
        states: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ): List<ProgrammableBackupRestoreRecord> {
        // An empty batch or one over 512 candidates is rejected before first() is read below.
        if (states.isEmpty() || states.size > 512) failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        return try {
            val walletRootId = states.first().current.state.walletRootId
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
            val vaultIds = mutableSetOf<String>()
            val outpoints = mutableSetOf<Any>()
            val covenantIds = mutableSetOf<String>()
            states.map { candidate ->
                val current = candidate.current.programmableBackupStoredState()
                val previous = candidate.previous?.programmableBackupStoredState()
                require(current.state.walletRootId == walletRootId)
                require(current.state.updatedAtMillis > 0)
                require(current.state.network == "devnet" || current.state.network == "testnet-10")
                if (previous != null) {
                    require(previous.state.walletRootId == current.state.walletRootId)
                    require(previous.state.vaultId == current.state.vaultId)
                    require(previous.state.network == current.state.network)
                    require(previous.state.revision < current.state.revision)
                    // The previous state's revision must be strictly lower, but its timestamp may
                    // equal the current one.
                    require(previous.state.updatedAtMillis <= current.state.updatedAtMillis)
                    require(current.state.previousStateHash == previous.stateHash)
                    require(hasSameIdentityAndPolicy(previous, current))
                } else {
                    require(current.state.previousStateHash == null)
                }
                // A false return from add means another candidate already claimed this vault,
                // outpoint or covenant.
                require(vaultIds.add(current.state.vaultId))
                require(outpoints.add(current.state.contractOutpoint))
                require(covenantIds.add(current.state.covenantId))
                ProgrammableBackupRestoreRecord(current = current, previous = previous)
            }.sortedBy { it.current.state.vaultId }
        } catch (e: ProgrammableBackupLifecycleRestoreException) {
            // An already-typed restore failure passes through unchanged instead of being folded
            // into INVALID_BATCH.
            throw e
        } catch (e: Exception) {
            // Any failed require or validation error in the batch becomes INVALID_BATCH, so one
            // bad candidate rejects them all.
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
    }

        private suspend fun programmableBackupRestoreDecisions(records: List<ProgrammableBackupRestoreRecord>): List<ProgrammableBackupLifecycleRestoreDecision> = records.map { record ->
        val current = record.current
        val existing = loadState(current.state.walletRootId, current.state.vaultId)
        val disposition =
            if (existing == null) {
                // With no row for this vault, an outpoint or covenant already bound to another
                // vault is still a conflict.
                if (current.programmableBackupBindingCollision()) ProgrammableBackupLifecycleRestoreDisposition.CONFLICT else ProgrammableBackupLifecycleRestoreDisposition.INSERT
            } else if (dao.hasPendingIntent(existing.state.walletRootId, existing.state.vaultId)) {
                // Pending work on any vault aborts the whole restore rather than yielding a
                // decision for that record.
                failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.ACTIVE_WORK)
            } else if (!hasSameIdentityAndPolicy(existing, current)) {
                ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
            } else if (existing == current) {
                val previous = record.previous
                // An identical state counts as idempotent only if its stored predecessor
                // checkpoint also matches the backup's.
                if (previous == null || loadCheckpointByStateHash(previous.state.walletRootId, previous.state.vaultId, previous.stateHash) == previous) ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT else ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
            } else if (existing.state.revision > current.state.revision) {
                ProgrammableBackupLifecycleRestoreDisposition.STALE
            } else if (existing.state.revision == current.state.revision) {
                // The same revision with different content cannot be ordered, so it is a conflict.
                ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
            } else {
                // A newer backup is flagged for reconciliation and never overwrites the existing
                // state here.
                ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
            }
        ProgrammableBackupLifecycleRestoreDecision(ProgrammableBackupLifecycleRestoreTarget.INACTIVITY_VAULT, current.state.walletRootId, current.state.vaultId, current.state.revision, existing?.state?.revision, disposition)
    }

        private fun InactivityLifecycleDecodedState.programmableBackupStoredState(): InactivityStoredState {
        validate()
        // The hash is computed from state and beneficiaries, so the chaining check compares
        // computed hashes.
        return InactivityStoredState(state, beneficiaries, InactivityLifecycleCodec.nativeStateHash(state, beneficiaries)).also { it.validate() }
    }

        // True when the backup's outpoint or covenant is already bound to a different vault.
        private suspend fun InactivityStoredState.programmableBackupBindingCollision(): Boolean {
        val byOutpoint = dao.stateByOutpoint(state.walletRootId, state.contractOutpoint.transactionId, state.contractOutpoint.index)
        // The same vault already holding this outpoint is not a collision.
        if (byOutpoint != null && byOutpoint.columns.vaultId != state.vaultId) return true
        val byCovenant = dao.stateByCovenant(state.walletRootId, state.covenantId)
        return byCovenant != null && byCovenant.columns.vaultId != state.vaultId
    }
    }
