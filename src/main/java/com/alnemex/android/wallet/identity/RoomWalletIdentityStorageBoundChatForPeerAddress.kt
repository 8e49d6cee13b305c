/*
 * Finds the chat binding for a peer address and pairs it with its contact, both read in one
 * transaction.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.boundChatForPeerAddress(
    peerAddress: String
): WalletIdentityBoundChat? = database.withTransaction {
    val binding = dao.chatBindingForPeerAddress(peerAddress)?.let { storedChatBinding(it) }
        ?: return@withTransaction null
    // A binding whose contact row is missing counts as invalid state, not as no match.
    val contact = dao.contact(binding.stableContactId)?.let { stored(it) }
        ?: throw failure(WalletIdentityStorageFailure.InvalidState)
    WalletIdentityBoundChat(binding, contact)
}
