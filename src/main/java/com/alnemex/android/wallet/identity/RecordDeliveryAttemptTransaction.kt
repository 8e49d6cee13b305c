/*
 * Records one delivery attempt on an existing checkpoint by reading the row, checking that the
 * attempt fits its state and time window, applying a compare-and-swap update and then rereading
 * the row.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.recordDeliveryAttemptTransaction(
    deliveryPacketId: String,
    attemptedAtMillis: Long,
    nextAttemptAtMillis: Long,
    updatedAtMillis: Long
): WalletIdentityDeliveryCheckpoint {
    val previous = dao.delivery(deliveryPacketId)
        ?.let { storedDelivery(it) }
        ?: throw failure(WalletIdentityStorageFailure.StorageConflict)
    // Only Prepared or Transported checkpoints accept further attempts.
    val activeStatus = setOf(
        WalletIdentityDeliveryCheckpointStatus.Prepared,
        WalletIdentityDeliveryCheckpointStatus.Transported
    )
    // Attempt and next attempt must lie between creation and expiry, the update time may not go
    // backwards, and the prior count must be under 1,000; expiry 500 with next 600 conflicts.
    val compatible = previous.status in activeStatus &&
        attemptedAtMillis <= previous.expiresAtMillis &&
        previous.createdAtMillis <= attemptedAtMillis &&
        nextAttemptAtMillis <= previous.expiresAtMillis &&
        updatedAtMillis >= previous.updatedAtMillis &&
        previous.attemptCount < 1_000L
    if (!compatible) throw failure(WalletIdentityStorageFailure.StorageConflict)
    // Only applies if the row still matches the checkpoint read above.
    val updated = dao.compareAndSwapDeliveryAttempt(
        deliveryPacketId = deliveryPacketId,
        nextAttemptAtMillis = nextAttemptAtMillis,
        updatedAtMillis = updatedAtMillis,
        expectedState = previous.status.wireValue,
        expectedAttemptCount = previous.attemptCount,
        expectedUpdatedAtMillis = previous.updatedAtMillis
    )
    // Any count other than one means the row changed after the read, so the call reports
    // StorageConflict.
    if (updated != 1) throw failure(WalletIdentityStorageFailure.StorageConflict)
    return dao.delivery(deliveryPacketId)
        ?.let { storedDelivery(it) }
        ?: throw failure(WalletIdentityStorageFailure.InvalidState)
}
