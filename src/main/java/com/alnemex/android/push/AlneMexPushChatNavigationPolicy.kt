/*
 * Turns a chat push link and the ids of the open direct and group chats into a navigation plan, or
 * null for other links. Opening a chat of the other kind closes the open one. The plan also marks
 * when the new target replaces whatever is shown.
 */
package com.alnemex.android.push

object AlneMexPushChatNavigationPolicy {
    fun plan(
        link: AlneMexPushDeepLink,
        activeDirectConversationId: String?,
        activeGroupId: String?,
    ): AlneMexPushChatNavigationPlan? {
        val target = when {
            link.isDirectChatNotification -> AlneMexPushChatTarget.Direct(
                sender = link.sender?.trim().orEmpty(),
                txId = link.txId?.trim()?.takeIf { it.isNotEmpty() },
            )
            link.isGroupChatNotification -> AlneMexPushChatTarget.Group(
                groupId = link.groupId?.trim().orEmpty(),
                eventId = link.eventId?.trim()?.takeIf { it.isNotEmpty() },
            )
            else -> return null
        }
        val closeDirect = target is AlneMexPushChatTarget.Group && !activeDirectConversationId.isNullOrBlank()
        val closeGroup = target is AlneMexPushChatTarget.Direct && !activeGroupId.isNullOrBlank()
        val replacesActive = when (target) {
            is AlneMexPushChatTarget.Direct -> !activeDirectConversationId.isNullOrBlank() || !activeGroupId.isNullOrBlank()
            is AlneMexPushChatTarget.Group -> if (!activeDirectConversationId.isNullOrBlank()) {
                true
            } else {
                // Example: for target group "g1", an active group " G1 " trims and matches
                // ignoring case, so nothing is replaced; active group "g2" gives true.
                !activeGroupId.isNullOrBlank() && !activeGroupId.trim().equals(target.groupId, ignoreCase = true)
            }
        }
        return AlneMexPushChatNavigationPlan(
            target = target,
            closeActiveDirectChat = closeDirect,
            closeActiveGroupChat = closeGroup,
            replacesActiveChat = replacesActive,
        )
    }
}
