/*
 * Names the sync hints sent as versioned wire strings; fromWire trims and lowercases, so "
 * Feed_State_Changed_V1 " parses, while null or unknown input gives null.
 */
package com.alnemex.android.groups

import java.util.Locale

enum class AlneMexSupportSyncHint(
    val wireValue: String,
) {
    JoinRequestsChanged("join_requests_changed_v1"),
    SelfJoinRequestPending("self_join_request_pending_v1"),
    SelfMembershipJoined("self_membership_joined_v1"),
    SelfMembershipRemoved("self_membership_removed_v1"),
    MembershipChanged("membership_changed_v1"),
    FeedStateChanged("feed_state_changed_v1");

    companion object {
        fun fromWire(raw: String?): AlneMexSupportSyncHint? {
            // Locale.US keeps lowercasing stable across device locales.
            val normalized = raw?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
