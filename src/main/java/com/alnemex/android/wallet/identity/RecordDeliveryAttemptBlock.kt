/*
 * Checks a delivery attempt's packet id and timestamps, then records it through
 * recordDeliveryAttemptTransaction in one Room transaction.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.recordDeliveryAttemptBlock(
    deliveryPacketId: String,
    attemptedAtMillis: Long,
    nextAttemptAtMillis: Long,
    updatedAtMillis: Long
): WalletIdentityDeliveryCheckpoint {
    // Attempt time must be positive and may not come after the next attempt or update time;
    // attempted 100 with next 90 fails.
    if (
        !WalletIdentityDeliveryCheckpoint.validPacketId(deliveryPacketId) ||
        attemptedAtMillis <= 0L ||
        nextAttemptAtMillis < attemptedAtMillis ||
        updatedAtMillis < attemptedAtMillis
    ) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return database.withTransaction {
        recordDeliveryAttemptTransaction(
            deliveryPacketId,
            attemptedAtMillis,
            nextAttemptAtMillis,
            updatedAtMillis
        )
    }
}
