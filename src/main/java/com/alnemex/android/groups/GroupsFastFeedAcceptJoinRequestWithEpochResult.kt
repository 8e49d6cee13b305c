/*
 * Holds the epoch event, its feed append result and the join-request state result together.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2Event

data class GroupsFastFeedAcceptJoinRequestWithEpochResult(
    val epochEvent: AlneMexGroupsV2Event,
    val appendResult: GroupsFastFeedAppendResult,
    val stateResult: GroupsFastFeedUpdateJoinRequestStateResult,
)
