/*
 * Runs the wallet logout through the repository on the IO dispatcher, and only after it returns
 * signals a logout request through the session events.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EffectiveLogoutWalletLambda(
    private val walletRepository: WalletRepository
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            logoutWallet(walletRepository)
        }
        AlneMexWalletSessionEvents.requestLogout()
    }
}
