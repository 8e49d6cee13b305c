/*
 * Snapshot of a successful probe: its attempt number, wallet and chat overview.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletSummary

internal data class AlneMexStartupLiveWallet(
    val attempt: Int,
    val wallet: WalletSummary?,
    val chatOverview: AlneMexColdStartChatOverview? = null,
)
