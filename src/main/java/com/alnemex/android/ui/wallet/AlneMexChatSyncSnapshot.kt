/*
 * Carries the wallet, selected conversation, conversations and contacts for chat sync; each field
 * defaults to null or empty.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.wallet.WalletSummary

internal data class AlneMexChatSyncSnapshot(
    val wallet: WalletSummary? = null,
    val selectedConversation: ConversationEntity? = null,
    val conversations: List<ConversationEntity> = emptyList(),
    val contacts: List<ContactEntity> = emptyList()
)
