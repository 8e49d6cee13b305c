/*
 * Reads a contact's chat binding inside a transaction, giving null when none is stored.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.chatBinding(stableContactId: String): WalletIdentityChatBinding? =
    database.withTransaction {
        dao.chatBinding(stableContactId)?.let { storedChatBinding(it) }
    }
