/*
 * Lists six wake-up kinds and tells which of them report the requester's own join status.
 */
package com.alnemex.android.groups

/**
 * Typed core wake-up kind.
 */
enum class GroupsFastFeedWakeNotificationKind {
    JoinRequest,
    JoinRequestAccepted,
    JoinRequestSent,
    PublicJoinAccepted,
    JoinRequestRejected,
    MemberJoined,
    ;

    /**
     * True for the four requester-side outcomes; JoinRequest and MemberJoined give false.
     */
    fun isRequesterStatus(): Boolean {
        return this == JoinRequestAccepted ||
            this == JoinRequestSent ||
            this == PublicJoinAccepted ||
            this == JoinRequestRejected
    }
}
