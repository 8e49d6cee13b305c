/*
 * Converts a validated observation into entities and passes them to the lifecycle DAO in one call:
 * the expected state, the next state, a checkpoint built from the next state, the event record,
 * and an optional matched intent id.
 */
package com.alnemex.android.wallet.vault

internal suspend fun RoomVaultLifecycleStore.applyObservationWrite(
    write: ValidatedVaultLifecycleWrite,
    matchedIntentId: String?,
): VaultLifecycleWriteResult = database.vaultLifecycleDao().applyObservation(
    expected = write.expected.toStateEntity(),
    next = write.next.toStateEntity(),
    checkpoint = write.next.toCheckpointEntity(),
    event = write.eventRecord.toEntity(),
    matchedIntentId = matchedIntentId,
)
