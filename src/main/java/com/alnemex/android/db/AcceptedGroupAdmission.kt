/*
 * Bundles a canonical request id, its epoch key and the pending join requests.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey

internal data class AcceptedGroupAdmission(
    val canonicalRequestId: String,
    val epochKey: AlneMexGroupsV2EpochKey,
    val pendingRequests: List<GroupFastFeedJoinRequestEntity>,
)
