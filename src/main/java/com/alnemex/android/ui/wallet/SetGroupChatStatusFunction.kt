package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

/**
 * Holds the shared per-group status map; callers pass only groupId and status.
 */
internal class SetGroupChatStatusFunction(
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
) {
    operator fun invoke(groupId: String, status: String) {
        setGroupChatStatus(groupChatStatusByGroupId, groupId, status)
    }
}

/** Shows [status] for the group, or clears the group's status when it is null; no group, no status. */
internal fun setGroupChatStatus(
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    groupId: String?,
    status: String?,
) {
    if (groupId == null) return
    groupChatStatusByGroupId.value =
        if (status == null) groupChatStatusByGroupId.value - groupId else groupChatStatusByGroupId.value + (groupId to status)
}
