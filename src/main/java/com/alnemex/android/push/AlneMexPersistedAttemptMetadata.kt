/*
 * Per-attempt record of timestamps, attempt count, claim and lease fields, and a corruption flag.
 */
package com.alnemex.android.push

/**
 * Only attemptClaimId and transportStartedAtMillis may be null; other times are plain longs.
 */
internal data class AlneMexPersistedAttemptMetadata(
    val createdAtMillis: Long,
    val lastAttemptAtMillis: Long,
    val attempts: Int,
    val attemptClaimId: String?,
    val attemptClaimedAtMillis: Long,
    val attemptLeaseExpiresAtMillis: Long,
    val transportStartedAtMillis: Long?,
    val wasCorrupt: Boolean,
)
