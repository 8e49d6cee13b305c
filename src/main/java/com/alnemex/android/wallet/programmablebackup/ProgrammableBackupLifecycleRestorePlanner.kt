/*
 * Turns a batch of backed-up lifecycle projections for one wallet root into a restore plan holding
 * one decision per projection. preflight validates the batch and splits projections into
 * scheduled-payment, vault and inactivity-vault candidates. It then loads the wallet's existing
 * lifecycles from the three Room stores to map which local lifecycle owns each outpoint and
 * covenant id. Each store's own preflight supplies decisions, which are keyed by target plus
 * instance id. Local ownership clashes finally override those decisions to CONFLICT.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore
import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState
import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore

class ProgrammableBackupLifecycleRestorePlanner(
    private val scheduledStore: RoomScheduledPaymentSchedulerStore,
    private val vaultStore: RoomVaultLifecycleStore,
    private val inactivityStore: RoomInactivityLifecycleStore,
) {
    /**
     * Returns decisions in the same order as the input projections, or throws through restoreFail
     * at the first batch-level problem.
     */
    suspend fun preflight(
        projections: List<ProgrammableBackupLifecycleProjection>,
    ): ProgrammableBackupLifecycleRestorePlan {
        // Rejecting an empty batch here is what allows first() on the next line; a batch may hold
        // 1 to 512 projections.
        if (projections.isEmpty() || projections.size > 512) restoreFail(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        val walletRootId = projections.first().walletRootId
        // The validation error is rethrown as INVALID_BATCH, with the original exception kept as
        // the cause.
        try { ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId) } catch (exception: ProgrammableBackupMaterialValidationException) { throw ProgrammableBackupLifecycleRestoreException(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH, exception) }
        // Every projection must share the first projection's root id and be on DEVNET or
        // TESTNET_10, so a single mainnet entry fails the whole batch.
        projections.forEach { projection ->
            if (
                projection.walletRootId != walletRootId ||
                projection.network !in setOf(ProgrammableBackupMaterialNetwork.DEVNET, ProgrammableBackupMaterialNetwork.TESTNET_10)
            ) {
                restoreFail(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            }
        }
        val scheduled = mutableListOf<ScheduledPaymentSchedulerState>()
        val vaults = mutableListOf<ProgrammableBackupVaultLifecycleRestoreCandidate>()
        val inactivity = mutableListOf<ProgrammableBackupInactivityVaultRestoreCandidate>()
        val identities = linkedSetOf<LogicalIdentity>()
        projections.forEach { projection ->
            if (!identities.add(identity(projection))) restoreFail(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            // Recipient-locked payments yield no store candidate; their decision is built directly
            // further down.
            when (val lifecycle = projection.lifecycle) {
                is ProgrammableBackupTypedLifecycle.ScheduledPayment -> scheduled += lifecycle.state
                is ProgrammableBackupTypedLifecycle.Vault -> vaults += ProgrammableBackupVaultLifecycleRestoreCandidate(lifecycle.current, lifecycle.previous)
                is ProgrammableBackupTypedLifecycle.InactivityVault -> inactivity += ProgrammableBackupInactivityVaultRestoreCandidate(lifecycle.current, lifecycle.previous)
                is ProgrammableBackupTypedLifecycle.RecipientLockedPayment -> Unit
            }
        }
        // These maps record which local lifecycle holds each outpoint and covenant id across all
        // three stores, so clashes between stores are also seen.
        val localOutpoints = mutableMapOf<OutpointKey, LogicalIdentity>()
        val localCovenants = mutableMapOf<String, LogicalIdentity>()
        scheduledStore.programmableBackupStates(walletRootId).forEach { state ->
            registerLocalBindings(LogicalIdentity(ProgrammableBackupLifecycleRestoreTarget.SCHEDULED_PAYMENT, state.jobId), OutpointKey(state.contractOutpoint.transactionId, state.contractOutpoint.index), state.covenantId, localOutpoints, localCovenants)
        }
        vaultStore.programmableBackupStates(walletRootId).forEach { state ->
            registerLocalBindings(LogicalIdentity(ProgrammableBackupLifecycleRestoreTarget.VAULT, state.current.vaultId), OutpointKey(state.current.contractOutpoint.transactionId, state.current.contractOutpoint.index), state.current.covenantId, localOutpoints, localCovenants)
        }
        inactivityStore.programmableBackupStates(walletRootId).forEach { state ->
            registerLocalBindings(LogicalIdentity(ProgrammableBackupLifecycleRestoreTarget.INACTIVITY_VAULT, state.current.state.vaultId), OutpointKey(state.current.state.contractOutpoint.transactionId, state.current.state.contractOutpoint.index), state.current.state.covenantId, localOutpoints, localCovenants)
        }
        // Projections whose outpoint or covenant is already bound locally to a different lifecycle
        val candidateOutpointConflicts = projections.filter {
            val outpointOwner = localOutpoints[OutpointKey(it.currentOutpoint.transactionId, it.currentOutpoint.index)]
            val covenantOwner = localCovenants[it.covenantId]
            // A binding held by the projection's own identity is not a clash, e.g. vault "a"
            // restored over local vault "a" with the same outpoint.
            outpointOwner != null && outpointOwner != identity(it) ||
                covenantOwner != null && covenantOwner != identity(it)
        }.mapTo(linkedSetOf()) { identity(it) }
        val decisions = mutableMapOf<LogicalIdentity, ProgrammableBackupLifecycleRestoreDecision>()
        // A store is asked only when it has candidates, and every decision it returns goes through
        // putDecision, so a repeated identity fails the batch.
        if (scheduled.isNotEmpty()) scheduledStore.preflightProgrammableBackupRestore(scheduled).forEach { putDecision(decisions, it) }
        if (vaults.isNotEmpty()) vaultStore.preflightProgrammableBackupRestore(vaults).forEach { putDecision(decisions, it) }
        if (inactivity.isNotEmpty()) inactivityStore.preflightProgrammableBackupRestore(inactivity).forEach { putDecision(decisions, it) }
        // Material-only decisions carry a null fourth argument and are always IDEMPOTENT.
        projections.filter { it.lifecycle is ProgrammableBackupTypedLifecycle.RecipientLockedPayment }.forEach { projection ->
            putDecision(decisions, ProgrammableBackupLifecycleRestoreDecision(ProgrammableBackupLifecycleRestoreTarget.MATERIAL_ONLY, projection.walletRootId, projection.instanceId, projection.revision, null, ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT))
        }
        return ProgrammableBackupLifecycleRestorePlan(
            walletRootId = walletRootId,
            projections = projections,
            decisions = projections.map { projection ->
                val decision = decisions[identity(projection)] ?: restoreFail(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
                // copy keeps every field of the store's decision and replaces only its
                // disposition.
                if (identity(projection) in candidateOutpointConflicts) decision.copy(disposition = ProgrammableBackupLifecycleRestoreDisposition.CONFLICT) else decision
            },
        )
    }

    private fun identity(projection: ProgrammableBackupLifecycleProjection): LogicalIdentity =
        LogicalIdentity(
            target = when (projection.lifecycle) {
                is ProgrammableBackupTypedLifecycle.ScheduledPayment -> ProgrammableBackupLifecycleRestoreTarget.SCHEDULED_PAYMENT
                is ProgrammableBackupTypedLifecycle.Vault -> ProgrammableBackupLifecycleRestoreTarget.VAULT
                is ProgrammableBackupTypedLifecycle.InactivityVault -> ProgrammableBackupLifecycleRestoreTarget.INACTIVITY_VAULT
                is ProgrammableBackupTypedLifecycle.RecipientLockedPayment -> ProgrammableBackupLifecycleRestoreTarget.MATERIAL_ONLY
            },
            instanceId = projection.instanceId,
        )

    /**
     * Any local binding already held by a different identity aborts preflight with CONFLICT,
     * instead of marking a single projection. Registering the same identity again is accepted.
     */
    private fun registerLocalBindings(
        identity: LogicalIdentity,
        outpoint: OutpointKey,
        covenantId: String,
        outpoints: MutableMap<OutpointKey, LogicalIdentity>,
        covenants: MutableMap<String, LogicalIdentity>,
    ) {
        if (outpoints[outpoint] != null && outpoints[outpoint] != identity ||
            covenants[covenantId] != null && covenants[covenantId] != identity
        ) restoreFail(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        outpoints[outpoint] = identity
        covenants[covenantId] = identity
    }

    private fun putDecision(
        decisions: MutableMap<LogicalIdentity, ProgrammableBackupLifecycleRestoreDecision>,
        decision: ProgrammableBackupLifecycleRestoreDecision,
    ) {
        // put returns the value it replaced, so a non-null result means two decisions share one
        // identity.
        if (decisions.put(LogicalIdentity(decision.target, decision.instanceId), decision) != null) restoreFail(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
    }

    /**
     * Data-class equality makes target and instanceId together the map key used throughout
     * preflight.
     */
    private data class LogicalIdentity(val target: ProgrammableBackupLifecycleRestoreTarget, val instanceId: String)
    /**
     * Two outpoints are equal only when both transaction id and index match.
     */
    private data class OutpointKey(val transactionId: String, val index: Long)
}
