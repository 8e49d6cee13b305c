/*
 * Turns a batch of backup material into watch lifecycle bindings. It first projects the batch,
 * then rejects the batch unless the projected contract IDs and the batch's contract IDs form the
 * same set. Each inactivity vault projection then becomes a binding that carries its outpoint,
 * value, recovery hashes and owner state, and other templates are dropped. Any failure other than
 * the watch-queue projection exception is wrapped as MATERIAL_REJECTED, so callers see one
 * exception type.
 */
package com.alnemex.android.wallet.programmablebackup

class NativeProgrammableBackupWatchProjectionLifecycleAdapter(
    private val projector: NativeProgrammableBackupLifecycleProjector =
        NativeProgrammableBackupLifecycleProjector(),
) : ProgrammableBackupWatchProjectionLifecyclePort {
    override suspend fun bindings(
        batch: ProgrammableBackupMaterialBatch,
    ): List<ProgrammableBackupWatchLifecycleBinding> = try {
        val projections = projector.preflightAndProject(batch)
        // Compared as sets, so order and repeated IDs don't matter, but a contract missing on
        // either side rejects the whole batch.
        if (projections.map { it.contractId }.toSet() !=
            batch.contracts.map { it.contractId }.toSet()
        ) projectionFailure(ProgrammableBackupWatchQueueProjectionFailure.MATERIAL_REJECTED)
        projections.mapNotNull { projection ->
            // Only inactivity vault projections produce watch bindings.
            if (
                projection.template != ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT
            ) return@mapNotNull null
            // An inactivity vault template whose lifecycle is not the inactivity vault variant
            // rejects the batch rather than being skipped.
            val current = (
                projection.lifecycle as? ProgrammableBackupTypedLifecycle.InactivityVault
                ?: projectionFailure(
                    ProgrammableBackupWatchQueueProjectionFailure.MATERIAL_REJECTED,
                )
            ).current
            val state = current.state
            ProgrammableBackupWatchLifecycleBinding(
                contractId = projection.contractId,
                walletRootId = projection.walletRootId,
                network = projection.network,
                template = projection.template,
                instanceId = projection.instanceId,
                outpoint = ProgrammableBackupOutpoint(
                    transactionId = projection.currentOutpoint.transactionId,
                    index = projection.currentOutpoint.index,
                ),
                covenantId = projection.covenantId,
                contractValueSompi = projection.contractValueSompi,
                recoveryStateSha256 = ProgrammableBackupRecoveryBindingV1.stateSha256(current),
                beneficiaryCommitment =
                    ProgrammableBackupRecoveryBindingV1.beneficiaryCommitment(current),
                contractScriptHash = state.contractScriptHash,
                ownerPublicKeyHex = state.ownerPublicKeyHex,
                maximumExecutorBountySompi = state.maxExecutorBounty,
                readyDaaScore = state.readyDaaScore,
            )
        }
    } catch (error: ProgrammableBackupWatchQueueProjectionException) {
        // Rethrown as is, so its own failure code is not replaced by the generic wrapping below.
        throw error
    } catch (error: Exception) {
        // Any other exception, from projection or the recovery hash helpers, becomes
        // MATERIAL_REJECTED and keeps the original as its cause.
        throw ProgrammableBackupWatchQueueProjectionException(
            ProgrammableBackupWatchQueueProjectionFailure.MATERIAL_REJECTED,
            error,
        )
    }
}
