/*
 * Expires up to limit due delivery checkpoints in one Room transaction and returns each one as
 * re-read after its update. Any thrown failure rolls back the whole batch, so no checkpoint is
 * left partly expired.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.expireDeliveryCheckpoints(
    nowMillis: Long,
    updatedAtMillis: Long,
    limit: Int
): List<WalletIdentityDeliveryCheckpoint> {
    // The new stamp may not precede nowMillis; for example, now 1000 with stamp 999 is rejected.
    if (
        nowMillis <= 0L ||
        updatedAtMillis < nowMillis ||
        limit !in 1..128
    ) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return database.withTransaction {
        dao.expiredDeliveryIds(
            nowMillis,
            limit
        ).map { deliveryPacketId ->
            val current = dao.delivery(deliveryPacketId)?.let { storedDelivery(it) }
                ?: throw failure(WalletIdentityStorageFailure.InvalidState)
            // A stored stamp later than the new one would move updatedAtMillis backwards.
            if (updatedAtMillis < current.updatedAtMillis) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
            // Any affected-row count other than one is treated as StorageConflict.
            if (dao.expireDelivery(deliveryPacketId, updatedAtMillis) != 1) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
            dao.delivery(deliveryPacketId)?.let { storedDelivery(it) }
                ?: throw failure(WalletIdentityStorageFailure.InvalidState)
        }
    }
}
