/*
 * Display-ready strings for one chat-list row, built by buildChatListRowChromeState from a
 * ChatListRowModel; deliveryState may be null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexOutboundDeliveryState

data class ChatListRowChromeState(
    val title: String,
    val identityLine: String,
    val preview: String,
    val avatarText: String,
    val trailingText: String,
    val isPending: Boolean,
    val deliveryState: AlneMexOutboundDeliveryState?
)
