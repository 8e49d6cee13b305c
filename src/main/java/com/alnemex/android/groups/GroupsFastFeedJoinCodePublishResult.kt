/*
 * Carries a published join-code event with its append result, descriptor, code and optional share
 * URL.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2JoinCodeDescriptor

data class GroupsFastFeedJoinCodePublishResult(
  val event: AlneMexGroupsV2Event,
  val appendResult: GroupsFastFeedAppendResult,
  val descriptor: AlneMexGroupsV2JoinCodeDescriptor,
  val joinCode: String,
  val shareUrl: String?,
)
