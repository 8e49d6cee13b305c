/*
 * Holds what an acceptance lookup is keyed on: network, transaction, request and revision hashes
 * and receipt, plus minimum DAA score and earliest time.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryBeneficiaryAcceptanceQuery(
    val network: InactivityRecoveryChainBindingNetworkV1,
    val networkId: String,
    val transactionId: String,
    val chainBindingRequestSha256: String,
    val revisionSha256: String,
    val readyReceiptId: String,
    val minimumDaaScore: Long,
    val notBeforeMillis: Long
)
