/*
 * Activates a stored wallet. It clears the error, lets an optional hook veto the switch and
 * activates the wallet on the IO dispatcher. On success it either hands the wallet to a callback
 * or recreates the hosting activity. Failures other than cancellation are logged, shown as a
 * localized message and followed by a refresh of the saved-wallet list.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateSavedWallet(
    onBeforeSavedWalletActivation: (suspend () -> Boolean)?,
    onSavedWalletActivated: ((WalletSummary) -> Unit)?,
    context: Context,
    savedWalletError: MutableState<String?>,
    walletRepository: WalletRepository,
    savedWallet: WalletSummary,
    scope: CoroutineScope,
    savedWallets: MutableState<List<WalletSummary>>,
) {
    savedWalletError.value = null
    // A hook that returns false stops before any repository work, and the error stays cleared.
    if (onBeforeSavedWalletActivation != null && !onBeforeSavedWalletActivation()) {
        return
    }
    val wallet = try {
        withContext(Dispatchers.IO) {
            savedWallet.activatedWallet(walletRepository)
        }
    } catch (error: CancellationException) {
        // Cancellation must propagate instead of being reported as an activation failure
        throw error
    } catch (error: Throwable) {
        Log.w("AlneMexApp", SavedWalletActivationDiagnostic.describe(error))
        savedWalletError.value = alnemexText("Gespeicherte Wallet konnte nicht angemeldet werden.")
        // Reloads the list so it matches the repository after the failed attempt.
        scope.refreshSavedWallets(savedWalletError, walletRepository, savedWallets, false)
        null
    }
    if (wallet != null) {
        if (onSavedWalletActivated != null) {
            onSavedWalletActivated(wallet)
        } else {
            // Without a callback, the activity is recreated; if no activity is found, nothing
            // happens.
            context.findActivity()?.recreate()
        }
    }
}
