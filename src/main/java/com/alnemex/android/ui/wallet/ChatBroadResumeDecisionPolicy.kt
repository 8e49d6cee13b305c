/*
 * Tags a sync decision with the wallet for broad catch-up when allowed, otherwise disables history
 * catch-up, flags manual catch-up and clears that wallet.
 */
package com.alnemex.android.ui.wallet

internal object ChatBroadResumeDecisionPolicy {
    fun apply(
        decision: ChatSyncDecision,
        walletAddress: String,
        broadCatchupAllowed: Boolean,
    ): ChatSyncDecision =
        if (broadCatchupAllowed) {
            decision.copy(
                broadCatchupWalletAddress = walletAddress,
            )
        } else {
            decision.copy(
                attemptHistoryCatchup = false,
                requiresManualCatchup = true,
                broadCatchupWalletAddress = null,
            )
        }
}
