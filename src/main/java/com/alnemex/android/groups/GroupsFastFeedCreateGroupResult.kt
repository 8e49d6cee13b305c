/*
 * Holds what GroupsFastFeedCreateGroupUseCase.createGroup returns; registerResult is nullable, so
 * callers must handle a missing registration outcome.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2Event

data class GroupsFastFeedCreateGroupResult(
    val groupId: String,
    val epochKey: AlneMexGroupsV2EpochKey,
    val event: AlneMexGroupsV2Event,
    val appendResult: GroupsFastFeedAppendResult,
    val registerResult: GroupsFastFeedRegisterResult?
)
