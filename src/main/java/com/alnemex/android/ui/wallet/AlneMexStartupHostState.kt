/*
 * Tracks wallet probes at startup so the app stays mounted once any probe has produced a wallet.
 * probeStarted resets the latest probe to Pending. probeResolved stores the outcome and keeps the
 * previous live wallet when a later probe fails.
 */
package com.alnemex.android.ui.wallet

internal data class AlneMexStartupHostState(
    val liveWallet: AlneMexStartupLiveWallet? = null,
    val latestProbe: AlneMexStartupWalletProbe = AlneMexStartupWalletProbe.Pending,
) {
    val keepsAppMounted: Boolean
        get() = liveWallet != null

    val failureAttempt: Int?
        get() = (latestProbe as? AlneMexStartupWalletProbe.Failed)?.attempt

    fun probeStarted(): AlneMexStartupHostState = copy(
        latestProbe = AlneMexStartupWalletProbe.Pending,
    )

    fun probeResolved(result: AlneMexStartupWalletProbe): AlneMexStartupHostState {
        val nextLiveWallet = when (result) {
            is AlneMexStartupWalletProbe.Ready -> AlneMexStartupLiveWallet(
                attempt = result.attempt,
                wallet = result.wallet,
                chatOverview = result.chatOverview,
            )
            // A Pending or Failed result keeps the earlier live wallet, so a failed retry does not
            // unmount the app.
            AlneMexStartupWalletProbe.Pending,
            is AlneMexStartupWalletProbe.Failed -> liveWallet
        }

        return copy(
            liveWallet = nextLiveWallet,
            latestProbe = result,
        )
    }
}
