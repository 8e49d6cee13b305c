/*
 * Suspending pass-through that hands the enabled flag to the repository and returns its settings,
 * which may be null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletPrivateReceiveSettings
import com.alnemex.android.wallet.WalletRepository

internal suspend fun newAddressPerRequestSettings(
    repository: WalletRepository,
    enabled: Boolean,
): WalletPrivateReceiveSettings? = repository.setWalletV2NewAddressPerRequest(enabled)
