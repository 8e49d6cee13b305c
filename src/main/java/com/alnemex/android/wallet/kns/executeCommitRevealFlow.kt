/*
 * Runs a commit-then-reveal write: it submits the signed commit, records the accepted id in the
 * recovery store, begins and completes the reveal, refreshes the owner route, and returns a
 * receipt with both ids.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsWriteCoordinator.executeCommitRevealFlow(
    prepared: WalletKnsPreparedOperation.CommitReveal,
    recoveryHandle: String,
    draft: WalletKnsOperationDraft,
): WalletKnsWriteReceipt {
    val commit = prepared.signed.signedCommit
    // Nothing has been accepted at the commit stage yet, so acceptedCommitTransactionId is null
    // here.
    val acceptedCommitId = submitAndValidate(
        transaction = commit,
        stage = WalletKnsBroadcastStage.Commit,
        acceptedCommitTransactionId = null,
        recoveryHandle = recoveryHandle,
    )
    pendingRevealRecoveryStore.markCommitAccepted(recoveryHandle, acceptedCommitId)
    val pending = pendingRevealRecoveryStore.beginReveal(recoveryHandle)
    val revealTransactionId = completePendingReveal(pending)
    refreshBestEffort(draft.intent.ownerRoute)
    return receipt(
        draft = draft,
        outcome = WalletKnsWriteOutcome.CommitReveal(
            commitTransactionId = acceptedCommitId,
            revealTransactionId = revealTransactionId,
        ),
    )
}
