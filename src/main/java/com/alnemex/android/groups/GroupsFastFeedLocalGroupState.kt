/*
 * Immutable snapshot of one group's local state: identity, owner, epoch, membership version,
 * optional join details and timestamps.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

/**
 * Join fields, shareUrl and memberCountHint are nullable, and updatedAtMillis drives
 * GroupStatesUpdatedAtDescComparator ordering.
 */
data class GroupsFastFeedLocalGroupState(
    val groupId: String,
    val title: String,
    val ownerWallet: String,
    val epochId: String,
    val membershipVersion: Int,
    val createdEventId: String,
    val joinCodeId: String?,
    val joinCode: String?,
    val joinMode: AlneMexGroupsV2JoinAdmissionMode?,
    val shareUrl: String?,
    val memberCountHint: Int?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
