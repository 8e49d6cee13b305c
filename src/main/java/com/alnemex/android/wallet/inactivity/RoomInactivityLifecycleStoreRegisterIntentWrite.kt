/*
 * Records a lifecycle intent for a vault only when it was made against the vault's current stored
 * state. An intent already stored under the same id yields IDEMPOTENT if it decodes equal to the
 * new one and CONFLICT otherwise. A new intent must match the current revision, state hash and
 * contract outpoint, and the state must accept its operation. It must also agree on those three
 * values with every stored intent of its generation. makeIntentCapacity runs before the count, and
 * the insert is refused once 128 or more intents are stored.
 */
package com.alnemex.android.wallet.inactivity

internal suspend fun RoomInactivityLifecycleStore.registerIntentWrite(
    intent: InactivityLifecycleIntent,
    entity: InactivityIntentEntity,
): InactivityLifecycleWriteResult {
    val existing = dao.intent(
        intent.walletRootId,
        intent.vaultId,
        intent.intentId,
    )
    if (existing != null) {
        return if (InactivityLifecycleCodec.decodeIntent(existing) == intent) {
            InactivityLifecycleWriteResult.IDEMPOTENT
        } else {
            InactivityLifecycleWriteResult.CONFLICT
        }
    }
    // An intent cannot be registered for a vault with no stored state.
    val current = loadState(intent.walletRootId, intent.vaultId)
        ?: return InactivityLifecycleWriteResult.CONFLICT
    val matchesSnapshot = current.state.revision == intent.expectedRevision &&
        current.stateHash == intent.expectedStateHash &&
        current.state.contractOutpoint == intent.contractOutpoint &&
        current.state.acceptsIntent(intent.operation)
    if (!matchesSnapshot) return InactivityLifecycleWriteResult.CONFLICT
    val generation = dao.intentsForGeneration(
        intent.walletRootId,
        intent.vaultId,
        intent.generation,
        129,
    ).let { rows -> rows.decodeIntents() }
    // all is true on an empty list, so the first intent of a generation passes this check.
    val generationIntentsMatchSnapshot = generation.all { candidate ->
        candidate.expectedRevision == intent.expectedRevision &&
            candidate.expectedStateHash == intent.expectedStateHash &&
            candidate.contractOutpoint == intent.contractOutpoint
    }
    if (!generationIntentsMatchSnapshot) return InactivityLifecycleWriteResult.CONFLICT
    makeIntentCapacity(intent.walletRootId, intent.vaultId)
    // The count is read after makeIntentCapacity so that it reflects whatever that call changed.
    val count = dao.intentCount(intent.walletRootId, intent.vaultId)
    if (count >= 128) {
        return InactivityLifecycleWriteResult.CONFLICT
    }
    // A -1 row id means the insert did not take place.
    return if (dao.insertIntent(entity) == -1L) {
        InactivityLifecycleWriteResult.CONFLICT
    } else {
        InactivityLifecycleWriteResult.APPLIED
    }
}
