/*
 * Holds one receipt's verification record: a status, nullable hash, request and response wires and
 * verification time, and a non-null attempt revision.
 */
package com.alnemex.android.growth

internal data class DirectInviteRecoveryV3ReceiptVerification(
    val status: DirectInviteRecoveryV3ReceiptStatus,
    val receiptBindingHash: String?,
    val preparedVerificationRequest: DirectInviteRecoveryV3ExactWire?,
    val authenticatedVerificationResponse: DirectInviteRecoveryV3ExactWire?,
    val onlineVerifiedAtEpochMs: Long?,
    val verificationAttemptRevision: Long,
)
