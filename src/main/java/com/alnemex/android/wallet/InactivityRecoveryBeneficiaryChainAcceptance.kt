/*
 * Records an observed chain acceptance, mirroring the query's identifying fields and adding the
 * including block's hash, its DAA score and the observation time.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryBeneficiaryChainAcceptance(
    val network: InactivityRecoveryChainBindingNetworkV1,
    val networkId: String,
    val transactionId: String,
    val chainBindingRequestSha256: String,
    val revisionSha256: String,
    val readyReceiptId: String,
    val blockHash: String,
    val blockDaaScore: Long,
    val observedAtMillis: Long
)
