/*
 * Keeps public groups to a 24-hour window, raising request lower bounds and marking older events
 * expired.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2Event
import kotlin.math.max

object GroupsFastFeedRetentionPolicy {
    const val PublicGroupRetentionMillis = 24L * 60L * 60L * 1000L

    fun applyToRequests(
        requests: List<GroupsFastFeedSyncGroupRequest>,
        nowMillis: Long,
    ): List<GroupsFastFeedSyncGroupRequest> {
        // Clamped at zero, so with now=1000 the bound is 0, not negative.
        val minimumCreatedAtMillis = (nowMillis - PublicGroupRetentionMillis).coerceAtLeast(0L)
        return requests.map { request ->
            if (!isPublicGroup(request.groupId)) {
                request
            } else {
                // Keeps the later bound; a null since counts as 0, so now=100000000 gives
                // 13600000.
                request.copy(
                    sinceCreatedAtMillis = max(request.sinceCreatedAtMillis ?: 0L, minimumCreatedAtMillis),
                )
            }
        }
    }

    fun isPublicGroup(groupId: String): Boolean =
        AlneMexSupportGroupPresentationPolicy.matches(groupId)

    fun isExpiredPublicMessage(event: AlneMexGroupsV2Event, nowMillis: Long): Boolean {
        // Events with no creation time are never expired.
        val createdAtMillis = event.createdAtMillis ?: return false
        return isPublicGroup(event.groupId) &&
            event.type == "group_msg_v2" &&
            createdAtMillis > 0L &&
            createdAtMillis < (nowMillis - PublicGroupRetentionMillis).coerceAtLeast(0L)
    }

    /**
     * Stored events use receipt time instead of creation time, and a zero time never expires.
     */
    fun isExpiredPublicStoredEvent(event: GroupsFastFeedStoredEvent, nowMillis: Long): Boolean =
        isPublicGroup(event.groupId) &&
            event.receivedAtMillis > 0L &&
            event.receivedAtMillis < (nowMillis - PublicGroupRetentionMillis).coerceAtLeast(0L)
}
