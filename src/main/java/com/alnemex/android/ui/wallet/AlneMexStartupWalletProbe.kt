/*
 * Result of one wallet probe attempt: Pending, Ready with wallet data, or Failed, each with an
 * attempt number.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletSummary

internal sealed interface AlneMexStartupWalletProbe {
    val attempt: Int

    data object Pending : AlneMexStartupWalletProbe {
        /**
         * Pending has no real attempt, so it reports Int.MIN_VALUE.
         */
        override val attempt: Int = Int.MIN_VALUE
    }

    data class Ready(
        override val attempt: Int,
        val wallet: WalletSummary?,
        val chatOverview: AlneMexColdStartChatOverview? = null,
    ) : AlneMexStartupWalletProbe

    data class Failed(
        override val attempt: Int,
    ) : AlneMexStartupWalletProbe
}
