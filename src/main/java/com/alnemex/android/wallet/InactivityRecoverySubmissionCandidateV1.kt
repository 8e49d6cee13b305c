/*
 * Holds one inactivity-recovery submission candidate as a flat, immutable record: transaction
 * identifiers and mass figures, the nested transaction, hashes linking it to chain-binding
 * evidence and a ready receipt, evidence and challenge timestamps in milliseconds, readiness
 * flags, and a candidateSha256 value.
 */
package com.alnemex.android.wallet

/**
 * As a data class, equals and hashCode cover every property, including candidateSha256. The
 * constructor checks nothing, so it does not enforce timestamp order, a positive
 * maximumSubmitAttempts, or hash formats.
 */
data class InactivityRecoverySubmissionCandidateV1(
    val schemaVersion: Int,
    val type: String,
    val network: InactivityRecoveryChainBindingNetworkV1,
    val networkId: String,
    val planId: String,
    val sequence: Long,
    val packageSha256: String,
    val transactionId: String,
    val transactionHash: String,
    val computeMass: Long,
    val transientMass: Long,
    val storageMass: Long,
    val transaction: InactivityRecoverySubmissionTransactionV1,
    val chainBindingRequestSha256: String,
    val readyRevisionSha256: String,
    val readyReceiptId: String,
    val chainBindingEvidenceSha256: String,
    val cursorBlockHash: String,
    val sinkHash: String,
    val pruningPointHash: String,
    val readyDaaScore: Long,
    val virtualDaaScore: Long,
    val evidenceObservedAtMillis: Long,
    val evidenceIssuedAtMillis: Long,
    val evidenceExpiresAtMillis: Long,
    val watchtowerId: String,
    val attestorKeyId: String,
    val audience: String,
    val challengeNonce: String,
    val challengeIssuedAtMillis: Long,
    val allowOrphan: Boolean,
    val maximumSubmitAttempts: Int,
    val requiresFreshEvidenceRecheck: Boolean,
    val nativePackageAttested: Boolean,
    val chainBindingVerified: Boolean,
    val submissionReady: Boolean,
    val keyless: Boolean,
    val mainnetAllowed: Boolean,
    val candidateSha256: String,
)
