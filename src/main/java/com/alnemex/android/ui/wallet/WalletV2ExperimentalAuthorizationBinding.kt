/*
 * Exposes a suspend helper that lets wallet UI code fetch the authorization binding, which may be
 * null, directly from the repository.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding

/** Reads the repository's current experimental authorization binding. */
internal suspend fun loadWalletV2ExperimentalAuthorizationBinding(
    repository: WalletRepository,
): WalletV2ExperimentalAuthorizationBinding? {
    return repository.walletV2ExperimentalAuthorizationBinding()
}
