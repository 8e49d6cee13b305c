/*
 * Adapts a plain transaction broadcaster to the source-preserving submitter interface, and marks
 * every result as unverified. The bridge is bound to one network when it is built. Each submission
 * checks the requested network against that one, passes the transaction to the broadcaster, and
 * wraps the returned id with the fixed legacy evidence source.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.KaspaTransactionBroadcaster

class WalletKnsUnverifiedBroadcasterBridge(
    private val broadcaster: KaspaTransactionBroadcaster,
    private val network: CoreNetwork,
) : WalletKnsSourcePreservingSubmitter {
    override val submissionEvidenceSource: WalletKnsEvidenceSource = WalletKnsEvidenceSource(
        network = network,
        purpose = WalletKnsEvidencePurpose.LegacyUnverified,
        trust = WalletKnsEvidenceTrust.UnverifiedLegacy,
        endpointId = "legacy://kaspa-broadcaster",
    )

    override suspend fun submitTransactionPreservingSource(
        transaction: NativeSignedContextualMessageTransaction,
        network: CoreNetwork,
    ): WalletKnsSourceSubmissionResult {
        // A request for any other network fails with InvalidRoute before the broadcaster is
        // called.
        if (network != this.network) {
            throw WalletKnsOperationException(WalletKnsOperationFailure.InvalidRoute)
        }
        return WalletKnsSourceSubmissionResult(
            transactionId = broadcaster.submitTransaction(transaction),
            network = network,
            source = WalletKnsSubmissionSource.Unverified,
            evidenceSource = submissionEvidenceSource,
        )
    }
}
