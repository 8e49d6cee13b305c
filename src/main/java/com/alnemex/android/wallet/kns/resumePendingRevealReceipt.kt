/*
 * Completes an already-begun pending reveal, refreshes its route, and builds the receipt from the
 * stored pending record.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsWriteCoordinator.resumePendingRevealReceipt(
    pending: WalletKnsPendingReveal,
): WalletKnsWriteReceipt {
    val revealTransactionId = completePendingReveal(pending)
    refreshBestEffort(pending.route)
    // The commit id comes from the pending record, because nothing is submitted or recorded here.
    return WalletKnsWriteReceipt(
        operation = pending.operation,
        route = pending.route,
        identitySequence = pending.identitySequence,
        intentSha256 = pending.intentSha256,
        outcome = WalletKnsWriteOutcome.CommitReveal(
            commitTransactionId = pending.acceptedCommitTransactionId,
            revealTransactionId = revealTransactionId,
        ),
    )
}
