package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletReadOnlyOverview
import com.alnemex.android.wallet.WalletRepository

/**
 * Loads the read-only Wallet-v2 compartment overview through the repository layer.
 */
internal suspend fun WalletRepository.WalletV2ReadOnlyOverviewLoader(): WalletReadOnlyOverview? =
    walletV2ReadOnlyOverview()
