/*
 * Suspending submitter contract that sends a signed transaction on a given network and returns a
 * submission result, and also exposes an evidence source.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeSignedContextualMessageTransaction

interface WalletKnsSourcePreservingSubmitter {
    val submissionEvidenceSource: WalletKnsEvidenceSource
    suspend fun submitTransactionPreservingSource(
        transaction: NativeSignedContextualMessageTransaction,
        network: CoreNetwork
    ): WalletKnsSourceSubmissionResult
}
