/*
 * Chat target plus flags for closing or replacing the currently open chat.
 */
package com.alnemex.android.push

data class AlneMexPushChatNavigationPlan(
    val target: AlneMexPushChatTarget,
    val closeActiveDirectChat: Boolean,
    val closeActiveGroupChat: Boolean,
    val replacesActiveChat: Boolean,
)
