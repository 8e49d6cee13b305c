/*
 * Bundles the join preview, the join outcome and the group conversation, which may be null, into
 * one value.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupConversationEntity

data class GroupsFastFeedJoinVisibleGroupResult(
    val preview: GroupsFastFeedJoinPreview,
    val joinResult: GroupsFastFeedJoinResult,
    val visibleGroup: GroupConversationEntity?
)
