/*
 * Combines a create result with its stored local state and an optional visible group row.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupConversationEntity

data class GroupsFastFeedCreateVisibleGroupResult(
    val createResult: GroupsFastFeedCreateGroupResult,
    val localState: GroupsFastFeedLocalGroupState,
    val visibleGroup: GroupConversationEntity?
)
