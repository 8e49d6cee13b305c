/*
 * Maps each due grace id to its stored contact; a missing contact row throws InvalidState instead
 * of being skipped.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.graceContactsTransaction(
    dueAtMillis: Long,
    limit: Int
): List<WalletIdentityStoredContact> =
    dao.dueGraceContactIds(dueAtMillis, limit).map { id ->
        dao.contact(id)
            ?.let { stored(it) }
            ?: throw failure(WalletIdentityStorageFailure.InvalidState)
    }
