/*
 * Per-conversation data for a chat-list row: the stored conversation with its resolved name,
 * optional domain, address, preview, counts and latest delivery state, read by
 * buildChatListRowChromeState.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexOutboundDeliveryState

data class ChatListRowModel(
    val conversation: ConversationEntity,
    val displayName: String,
    val knsDomain: String?,
    val peerAddress: String,
    val previewText: String,
    val lastActivityAtMillis: Long?,
    val pendingOutboxCount: Int,
    val latestDeliveryState: AlneMexOutboundDeliveryState?,
    val unreadInboundCount: Int
)
