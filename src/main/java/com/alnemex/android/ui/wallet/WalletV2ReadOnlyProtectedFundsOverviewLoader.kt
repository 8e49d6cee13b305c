package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ProtectedFundsOverview

/**
 * Loads the protected-funds overview through the repository layer.
 */
internal suspend fun WalletRepository.WalletV2ReadOnlyProtectedFundsOverviewLoader(): WalletV2ProtectedFundsOverview? =
    walletV2ProtectedFundsOverview()
