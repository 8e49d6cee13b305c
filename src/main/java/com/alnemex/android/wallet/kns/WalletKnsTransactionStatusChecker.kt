package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

/** Source of transaction-status evidence. */
interface WalletKnsTransactionStatusChecker {
    /**
     * The source this checker reports under, separate from any single lookup.
     */
    val statusEvidenceSource: WalletKnsEvidenceSource

    /** Looks up the status of [transactionId] on [network]. */
    suspend fun status(
        transactionId: String,
        network: CoreNetwork,
    ): WalletKnsTransactionStatusResult
}
