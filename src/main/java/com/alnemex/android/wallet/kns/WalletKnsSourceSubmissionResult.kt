/*
 * Holds the result of a source submission: a nullable transaction id, its network, and both
 * sources.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

data class WalletKnsSourceSubmissionResult(
    val transactionId: String?,
    val network: CoreNetwork,
    val source: WalletKnsSubmissionSource,
    val evidenceSource: WalletKnsEvidenceSource,
)
