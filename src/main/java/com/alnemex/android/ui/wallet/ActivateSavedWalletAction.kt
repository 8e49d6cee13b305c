/*
 * Activates one saved wallet by its address off the main thread. On success the hosting activity
 * is recreated; on failure a localized error is set and the saved-wallet list is reloaded through
 * the given scope.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActivateSavedWalletAction(
    private val savedWalletError: MutableState<String?>,
    private val walletRepository: WalletRepository,
    private val savedWallet: WalletSummary,
    private val context: Context,
    private val scope: CoroutineScope,
    private val savedWallets: MutableState<List<WalletSummary>>,
) {
    suspend operator fun invoke() {
        // Cleared first so an earlier failure's message does not linger during a new attempt.
        savedWalletError.value = null
        // runCatching turns any repository exception into a failure result; cancellation is
        // rethrown below.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                walletRepository.activateSavedWallet(savedWallet.address)
            }
        }
        // Without this, a cancelled call would be reported as a failed wallet login.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // Recreate the activity so the newly activated wallet is picked up
        if (result.isSuccess) {
            // If no activity is found, nothing is recreated and the error stays cleared.
            context.findActivity()?.recreate()
        }
        if (result.isFailure) {
            savedWalletError.value = alnemexText("Gespeicherte Wallet konnte nicht angemeldet werden.")
            scope.refreshSavedWallets(savedWalletError, walletRepository, savedWallets, false)
        }
    }
}
