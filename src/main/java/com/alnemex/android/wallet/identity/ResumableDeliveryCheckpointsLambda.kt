/*
 * Reads, in one transaction, the delivery checkpoints that can be resumed by dueAtMillis,
 * returning at most limit of them.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal class ResumableDeliveryCheckpointsLambda(
    private val dueAtMillis: Long,
    private val limit: Int,
    private val storage: RoomWalletIdentityStorage,
) : suspend () -> List<WalletIdentityDeliveryCheckpoint> {
    override suspend fun invoke(): List<WalletIdentityDeliveryCheckpoint> {
        // Requires a positive dueAtMillis and a limit in 1..128, and fails with InvalidState
        // otherwise.
        if (dueAtMillis <= 0L || limit !in 1..128) throw storage.failure(WalletIdentityStorageFailure.InvalidState)
        return storage.database.withTransaction {
            // A listed id with no delivery row fails the whole call rather than being skipped.
            storage.dao.resumableDeliveryIds(dueAtMillis, limit).map { id ->
                storage.dao.delivery(id)?.let(storage::storedDelivery) ?: throw storage.failure(WalletIdentityStorageFailure.InvalidState)
            }
        }
    }
}
