/*
 * Rejects a non-positive due time or a limit outside 1..128, then loads due grace contacts inside
 * one Room transaction.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.graceContactsBlock(
    dueAtMillis: Long,
    limit: Int
): List<WalletIdentityStoredContact> {
    if (dueAtMillis <= 0L || limit !in 1..128) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return database.withTransaction {
        graceContactsTransaction(dueAtMillis, limit)
    }
}
