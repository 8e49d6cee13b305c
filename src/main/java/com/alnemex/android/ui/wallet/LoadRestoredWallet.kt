/*
 * Reads the restored wallet through loadWallet, returning its result, possibly null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

internal suspend fun WalletRepository.loadRestoredWallet(): WalletSummary? =
    loadWallet()
