/*
 * Reads one delivery checkpoint by packet id inside a Room transaction, returning null when no row
 * exists.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.deliveryCheckpoint(
    deliveryPacketId: String
): WalletIdentityDeliveryCheckpoint? {
    // Malformed packet ids fail before any database access.
    if (!WalletIdentityDeliveryCheckpoint.validPacketId(deliveryPacketId)) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return database.withTransaction {
        dao.delivery(deliveryPacketId)?.let { storedDelivery(it) }
    }
}
