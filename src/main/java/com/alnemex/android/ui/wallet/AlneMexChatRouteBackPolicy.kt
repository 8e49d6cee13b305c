/*
 * Picks the active chat route from the selected group and direct conversation ids, then checks
 * whether that route can actually be shown once its conversation or group is materialized.
 */
package com.alnemex.android.ui.wallet

object AlneMexChatRouteBackPolicy {
    fun resolve(
        directConversationId: String?,
        groupId: String?
    ): AlneMexActiveChatRoute {
        return when {
            // A non-blank group id wins, so passing both ids yields Group.
            !groupId.isNullOrBlank() -> AlneMexActiveChatRoute.Group
            !directConversationId.isNullOrBlank() -> AlneMexActiveChatRoute.Direct
            else -> AlneMexActiveChatRoute.None
        }
    }

    fun presentsDirect(
        route: AlneMexActiveChatRoute,
        materializedConversationId: String?
    ): Boolean {
        return route == AlneMexActiveChatRoute.Direct &&
            !materializedConversationId.isNullOrBlank()
    }

    fun presentsGroup(
        route: AlneMexActiveChatRoute,
        selectedGroupId: String?,
        materializedGroupId: String?
    ): Boolean {
        // Group ids are compared trimmed and ignoring case, so " Ab1 " matches "aB1"; a blank on
        // either side fails.
        return route == AlneMexActiveChatRoute.Group &&
            !selectedGroupId.isNullOrBlank() &&
            !materializedGroupId.isNullOrBlank() &&
            selectedGroupId.trim().equals(materializedGroupId.trim(), ignoreCase = true)
    }
}
