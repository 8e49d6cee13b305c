/*
 * Turns wire strings and support sync hints into wake notification kinds and decides whether a
 * wake should try message presentation. It also derives a stable event id for a wake of a given
 * kind. Nothing here holds state, so the calls can be made in any order.
 */
package com.alnemex.android.groups

import java.util.Locale

/**
 * Pure, Android-free policy for classifying wake notifications.
 */
object GroupsFastFeedWakeNotificationPolicy {
    /**
     * Matching ignores surrounding spaces and case, so " Member_Joined " maps to MemberJoined;
     * null, blank or unknown strings give null.
     */
    fun fromWire(raw: String?): GroupsFastFeedWakeNotificationKind? {
        return when (raw?.trim()?.lowercase(Locale.US)) {
            "join_request" -> GroupsFastFeedWakeNotificationKind.JoinRequest
            "join_request_accepted" -> GroupsFastFeedWakeNotificationKind.JoinRequestAccepted
            "join_request_sent" -> GroupsFastFeedWakeNotificationKind.JoinRequestSent
            "public_join_accepted" -> GroupsFastFeedWakeNotificationKind.PublicJoinAccepted
            "join_request_rejected" -> GroupsFastFeedWakeNotificationKind.JoinRequestRejected
            "member_joined" -> GroupsFastFeedWakeNotificationKind.MemberJoined
            else -> null
        }
    }

    /**
     * Maps a support sync hint to its wake notification kind. Membership and
     * feed-state changes have no kind of their own.
     */
    fun fromSupportSyncHint(hint: AlneMexSupportSyncHint?): GroupsFastFeedWakeNotificationKind? {
        // A null hint returns null at once, before the when is evaluated.
        return when (hint ?: return null) {
            AlneMexSupportSyncHint.JoinRequestsChanged -> GroupsFastFeedWakeNotificationKind.JoinRequest
            AlneMexSupportSyncHint.SelfJoinRequestPending -> GroupsFastFeedWakeNotificationKind.JoinRequestSent
            AlneMexSupportSyncHint.SelfMembershipJoined -> GroupsFastFeedWakeNotificationKind.PublicJoinAccepted
            AlneMexSupportSyncHint.SelfMembershipRemoved -> GroupsFastFeedWakeNotificationKind.JoinRequestRejected
            AlneMexSupportSyncHint.MembershipChanged,
            AlneMexSupportSyncHint.FeedStateChanged -> null
        }
    }

    /**
     * Returns true only when the wake carries no sync hint, no semantic
     * notification kind and no notification kind.
     */
    fun shouldAttemptMessagePresentation(
        wake: GroupsFastFeedWakePayload,
        semanticNotification: GroupsFastFeedWakeNotificationKind?,
        notificationKind: String?,
    ): Boolean {
        // A blank notification kind counts as absent, the same as null.
        return wake.supportSyncHint == null &&
            semanticNotification == null &&
            notificationKind.isNullOrBlank()
    }

    fun stableEventId(
        wake: GroupsFastFeedWakePayload,
        kind: GroupsFastFeedWakeNotificationKind,
    ): String {
        // Priority is eventId, then requestId, then createdAtMillis; ids that are blank after
        // trimming are skipped.
        wake.eventId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Prefixing the lowercased kind name keeps ids apart across kinds for one request, e.g.
        // JoinRequestSent with request r1 gives joinrequestsent:r1.
        wake.requestId?.trim()?.takeIf { it.isNotEmpty() }?.let { requestId ->
            return "${kind.name.lowercase(Locale.US)}:$requestId"
        }
        // A missing creation time falls back to 0, so two wakes of one kind with no ids and no
        // time get the same value, e.g. memberjoined:0.
        return "${kind.name.lowercase(Locale.US)}:${wake.createdAtMillis ?: 0L}"
    }
}
