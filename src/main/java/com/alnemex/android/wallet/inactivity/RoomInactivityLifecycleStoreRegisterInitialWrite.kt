/*
 * Registers the first stored state for a vault. An identical existing state for the same wallet
 * root and vault yields IDEMPOTENT, and a different one yields CONFLICT. A state elsewhere in the
 * wallet root that already holds the same contract outpoint or covenant also yields CONFLICT.
 * Otherwise the state row is inserted, followed by its beneficiaries.
 */
package com.alnemex.android.wallet.inactivity

internal suspend fun RoomInactivityLifecycleStore.registerInitialWrite(
    value: InactivityStoredState,
    stateEntity: InactivityStateEntity,
    beneficiaryEntities: List<InactivityBeneficiaryEntity>,
): InactivityLifecycleWriteResult {
    loadState(value.state.walletRootId, value.state.vaultId)?.let { existing ->
        return if (existing == value) {
            InactivityLifecycleWriteResult.IDEMPOTENT
        } else {
            InactivityLifecycleWriteResult.CONFLICT
        }
    }
    // This lookup can only find another vault, since a stored state for this vault already
    // returned above.
    val contractConflict = dao.stateByOutpoint(
        value.state.walletRootId,
        value.state.contractOutpoint.transactionId,
        value.state.contractOutpoint.index,
    ) != null
    if (contractConflict) return InactivityLifecycleWriteResult.CONFLICT
    val covenantConflict = dao.stateByCovenant(
        value.state.walletRootId,
        value.state.covenantId,
    ) != null
    if (covenantConflict) return InactivityLifecycleWriteResult.CONFLICT
    // A -1 row id means no row was inserted, so beneficiaries are not written.
    if (dao.insertState(stateEntity) == -1L) return InactivityLifecycleWriteResult.CONFLICT
    dao.insertBeneficiaries(beneficiaryEntities)
    return InactivityLifecycleWriteResult.APPLIED
}
