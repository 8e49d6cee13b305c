package com.alnemex.android.ui.wallet

/**
 * One observation of the unread inbound direct-chat messages, by conversation id. A new instance
 * stands for a new observation; holders compare it by identity.
 */
class AppDirectChatUnreadObservation(
    val unreadCountByConversationId: Map<String, Int> = emptyMap(),
)
