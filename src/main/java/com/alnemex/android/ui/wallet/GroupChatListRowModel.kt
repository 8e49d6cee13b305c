/*
 * Holds what one group chat list entry shows: the stored group, its preview text, last activity
 * time and counts.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupConversationEntity

data class GroupChatListRowModel(
    val group: GroupConversationEntity,
    val previewText: String,
    val lastActivityAtMillis: Long?,
    val participantCount: Int?,
    val unreadInboundCount: Int,
    val pendingJoinRequestCount: Int
)
