/*
 * Fetches a contact by stable id, mapped through stored; null if absent.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.contact(
    stableContactId: String
): WalletIdentityStoredContact? =
    dao.contact(stableContactId)?.let { stored(it) }
