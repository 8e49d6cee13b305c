package com.alnemex.android.wallet.inactivity

/**
 * Resolves one PENDING intent of the vault to the given status. Repeating the same resolution is
 * idempotent; an unknown intent, an already resolved one or a time before its creation conflicts.
 */
internal suspend fun resolveIntentWrite(
    store: RoomInactivityLifecycleStore,
    walletRootId: String,
    vaultId: String,
    intentId: String,
    status: InactivityIntentStatus,
    resolvedAtMillis: Long,
): InactivityLifecycleWriteResult {
    val intent = store.dao.intent(walletRootId, vaultId, intentId)
        ?.let(InactivityLifecycleCodec::decodeIntent)
        ?: return InactivityLifecycleWriteResult.CONFLICT
    if (intent.status == status && intent.resolvedAtMillis == resolvedAtMillis) {
        return InactivityLifecycleWriteResult.IDEMPOTENT
    }
    if (intent.status != InactivityIntentStatus.PENDING || resolvedAtMillis < intent.createdAtMillis) {
        return InactivityLifecycleWriteResult.CONFLICT
    }
    val resolved = intent.copy(status = status, updatedAtMillis = resolvedAtMillis, resolvedAtMillis = resolvedAtMillis)
    resolved.validate()
    if (store.dao.updateIntent(InactivityLifecycleCodec.intentEntity(resolved)) != 1) {
        return InactivityLifecycleWriteResult.CONFLICT
    }
    return InactivityLifecycleWriteResult.APPLIED
}
