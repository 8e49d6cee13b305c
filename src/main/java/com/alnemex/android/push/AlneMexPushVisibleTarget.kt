/*
 * Points a push at either a message in a direct conversation or a group event.
 */
package com.alnemex.android.push

sealed interface AlneMexPushVisibleTarget {
    data class Direct(
        val conversationId: String,
        val messageId: Long,
    ) : AlneMexPushVisibleTarget

    data class Group(
        val groupId: String,
        val eventId: String,
    ) : AlneMexPushVisibleTarget
}
