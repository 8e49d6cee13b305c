package com.alnemex.android.ui.wallet

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The activity behind a (possibly wrapped) context, or null outside one. */
internal fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Makes this saved wallet the active one; the repository returns the wallet now in use. */
internal suspend fun WalletSummary.activatedWallet(walletRepository: WalletRepository): WalletSummary =
    walletRepository.activateSavedWallet(address)

/**
 * Reloads the saved wallets list. [clearError] false keeps an error the caller has just shown.
 */
internal fun CoroutineScope.refreshSavedWallets(
    savedWalletError: MutableState<String?>,
    walletRepository: WalletRepository,
    savedWallets: MutableState<List<WalletSummary>>,
    clearError: Boolean = true,
) {
    launch {
        runCatching { withContext(Dispatchers.IO) { walletRepository.savedWalletSummaries() } }
            .onSuccess {
                savedWallets.value = it
                if (clearError) savedWalletError.value = null
            }
            .onFailure { savedWalletError.value = alnemexText("Gespeicherte Wallets konnten nicht geladen werden.") }
    }
}
