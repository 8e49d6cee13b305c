/*
 * Names the stage at which an execution was rejected. Several distinct checks share one code, and
 * EVIDENCE_STALE also covers a non-positive clock reading.
 */
package com.alnemex.android.wallet

enum class InactivityRecoveryBeneficiaryExecutionFailure {
    FEATURE_DISABLED,
    ARTIFACT_REJECTED,
    POLICY_REQUEST_MISMATCH,
    BENEFICIARY_SELECTION_REJECTED,
    REQUEST_ALREADY_IN_FLIGHT,
    EVIDENCE_REJECTED,
    EVIDENCE_NOT_READY,
    EVIDENCE_STALE,
    SUBMISSION_CANDIDATE_REJECTED,
    SUBMISSION_REJECTED,
    SUBMISSION_TRANSACTION_MISMATCH,
    ACCEPTANCE_REJECTED,
    ACCEPTANCE_BINDING_MISMATCH,
    ACCEPTANCE_STALE,
}
