/*
 * Resumes a write whose commit was already accepted: it records the given commit id, begins and
 * completes the reveal, and builds the receipt entirely from the stored pending reveal rather than
 * from a draft.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsWriteCoordinator.recoverPendingWriteFlow(
    recoveryHandle: String,
    acceptedCommitTransactionId: String,
): WalletKnsWriteReceipt {
    // Recorded before beginReveal, in the same order as executeCommitRevealFlow.
    pendingRevealRecoveryStore.markCommitAccepted(recoveryHandle, acceptedCommitTransactionId)
    val pending = pendingRevealRecoveryStore.beginReveal(recoveryHandle)
    val revealTransactionId = completePendingReveal(pending)
    refreshBestEffort(pending.route)
    return WalletKnsWriteReceipt(
        operation = pending.operation,
        route = pending.route,
        identitySequence = pending.identitySequence,
        intentSha256 = pending.intentSha256,
        outcome = WalletKnsWriteOutcome.CommitReveal(
            commitTransactionId = acceptedCommitTransactionId,
            revealTransactionId = revealTransactionId,
        ),
    )
}
