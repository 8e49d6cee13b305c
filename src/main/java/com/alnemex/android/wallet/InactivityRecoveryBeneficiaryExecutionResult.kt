/*
 * Outcome of a successful execution: identifiers and block data from the validated acceptance,
 * plus the selected beneficiary match.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryBeneficiaryExecutionResult(
    val transactionId: String,
    val chainBindingRequestSha256: String,
    val revisionSha256: String,
    val readyReceiptId: String,
    val selectedBeneficiary: InactivityRecoveryBeneficiaryMatchV1,
    val blockHash: String,
    val blockDaaScore: Long,
    val observedAtMillis: Long,
)
