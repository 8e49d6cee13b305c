/*
 * Reads the chat binding for a peer address inside a transaction, or null when none matches.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.chatBindingForPeerAddress(
    peerAddress: String
): WalletIdentityChatBinding? = database.withTransaction {
    dao.chatBindingForPeerAddress(peerAddress)?.let { storedChatBinding(it) }
}
