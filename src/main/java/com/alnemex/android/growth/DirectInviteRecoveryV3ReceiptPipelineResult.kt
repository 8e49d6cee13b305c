/*
 * Lists the outcomes of one receipt pipeline run as a sealed interface, so a when over it must
 * handle every case. Eight cases are singletons without data; only Committed carries values.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3ReceiptPipelineResult {
    data object GateOff : DirectInviteRecoveryV3ReceiptPipelineResult

    data object Absent : DirectInviteRecoveryV3ReceiptPipelineResult

    data object SessionAdoptionRequired : DirectInviteRecoveryV3ReceiptPipelineResult

    data object SecurityLocked : DirectInviteRecoveryV3ReceiptPipelineResult

    data object GuardRejected : DirectInviteRecoveryV3ReceiptPipelineResult

    data object Conflict : DirectInviteRecoveryV3ReceiptPipelineResult

    data object Rejected : DirectInviteRecoveryV3ReceiptPipelineResult

    data object Retryable : DirectInviteRecoveryV3ReceiptPipelineResult

    /**
     * Both fields default to null, so a Committed may hold neither. As a plain class rather than a
     * data class, two instances compare by identity.
     */
    class Committed(
        val permit: DirectInviteRecoveryV3ReceiptCommittedPermit? = null,
        val commitReceipt: DirectInviteRecoveryV3AtomicReceiptCommitReceipt? = null,
    ) : DirectInviteRecoveryV3ReceiptPipelineResult
}
