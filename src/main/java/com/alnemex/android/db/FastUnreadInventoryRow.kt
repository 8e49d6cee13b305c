package com.alnemex.android.db

/** One conversation's unread inbound Fast messages: count, latest time and latest id. */
data class FastUnreadInventoryRow(
    val conversationId: String,
    val unreadCount: Int,
    val latestUnreadAt: Long?,
    val latestUnreadFastMessageId: String?,
)
