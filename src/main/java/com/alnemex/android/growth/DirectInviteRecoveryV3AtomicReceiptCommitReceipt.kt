package com.alnemex.android.growth

/**
 * Exact non-secret result from a full D6 commit.
 *
 * It does not expose vault envelopes, receipt credentials, tokens, payment data or opaque catalog metadata.
 */
data class DirectInviteRecoveryV3AtomicReceiptCommitReceipt(
    val recordId: String,
    val recordRevision: Long,
    val vaultRevision: Long,
    val canonicalRecordSha256: String,
    val exactRequestSha256: String,
    val exactResponseSha256: String,
    val observedOnlineAtMillis: Long,
)
