/*
 * Pairs a groups event with the result of appending it to the fast feed.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2Event

internal data class GroupsFastFeedMessageSendResult(
    val event: AlneMexGroupsV2Event,
    val appendResult: GroupsFastFeedAppendResult
)
