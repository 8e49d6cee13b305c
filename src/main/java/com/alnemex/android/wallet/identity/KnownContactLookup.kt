/*
 * Finds the one stored contact for an identity address, returning null when no id matches it.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.knownContactLookup(
    identityAddress: String
): WalletIdentityStoredContact? {
    val matches = knownContactIds(identityAddress)
    // Two or more matching ids mean duplicate contacts, which is reported as InvalidState.
    if (matches.size > 1) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    val id = matches.singleOrNull() ?: return null
    return dao.contact(id)
        ?.let { stored(it) }
        ?: throw failure(WalletIdentityStorageFailure.InvalidState)
}
