/*
 * Removes a saved wallet, through the supplied callback when there is one or straight from the
 * repository otherwise. It then refreshes the saved-wallet list on success or shows a localized
 * error on failure.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteSavedWalletWithRefresh(
    savedWalletError: MutableState<String?>,
    onDeleteSavedWallet: (suspend (WalletSummary) -> Unit)?,
    savedWallet: WalletSummary,
    walletRepository: WalletRepository,
    scope: CoroutineScope,
    savedWallets: MutableState<List<WalletSummary>>,
) {
    savedWalletError.value = null
    runCatching {
        if (onDeleteSavedWallet != null) {
            onDeleteSavedWallet(savedWallet)
        } else {
            savedWallet.deleteSavedWalletFromRepository(walletRepository)
        }
    }.onSuccess {
        // The refresh runs only when the delete finished without throwing.
        scope.refreshSavedWallets(savedWalletError, walletRepository, savedWallets)
    }.onFailure {
        savedWalletError.value = alnemexText("Gespeicherte Wallet konnte nicht entfernt werden.")
    }
}
