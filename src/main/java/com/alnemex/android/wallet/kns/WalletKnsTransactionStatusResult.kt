/*
 * Outcome of a status lookup: the evidence observed for a transaction on a network, and where it
 * came from.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

data class WalletKnsTransactionStatusResult(
    val transactionId: String?,
    val network: CoreNetwork,
    val evidence: WalletKnsTransactionStatusEvidence,
    val evidenceSource: WalletKnsEvidenceSource,
)
