/*
 * Value holder for a join code's group, mode, hints, latest sequence, expiry and revoked flag.
 */
package com.alnemex.android.groups

data class GroupsFastFeedJoinPreview(
    val groupId: String,
    val joinCodeId: String,
    val mode: String,
    val canJoinImmediately: Boolean = false,
    val titleHint: String?,
    val memberCountHint: Int,
    val latestSeq: Long = 0,
    val expiresAtMillis: Long?,
    val revoked: Boolean,
)
