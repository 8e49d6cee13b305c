/*
 * Names the chat a push should open: a direct sender or a group, each with an optional message id.
 */
package com.alnemex.android.push

sealed interface AlneMexPushChatTarget {
    data class Direct(val sender: String, val txId: String?) : AlneMexPushChatTarget

    data class Group(val groupId: String, val eventId: String?) : AlneMexPushChatTarget
}
