/*
 * Resolves the one contact routed to an identity address: null when none matches, InvalidState
 * when several rows match.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.contactForIdentityAddress(
    identityAddress: String
): WalletIdentityStoredContact? {
    val rows = dao.contactsForRoute(identityAddress)
    if (rows.size > 1) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return rows.singleOrNull()?.let { stored(it) }
}
