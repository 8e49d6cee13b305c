/*
 * Wraps logoutWallet as a no-argument callback. The launching overload reports failures as a
 * localized error, while the suspend overload calls the repository directly.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.alnemex.android.i18n.localizedUiError

private class LogoutWallet(
    private val chatSyncCoordinator: AlneMexChatSyncCoordinator,
    private val repository: WalletRepository,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState,
) : () -> Unit {
    override fun invoke() =
        logoutWallet(chatSyncCoordinator, repository, scope, workUiState)
}

internal suspend fun logoutWallet(repository: WalletRepository) {
    repository.logoutWallet()
}

/**
 * Logs the wallet out in the background through EffectiveLogoutWalletLambda, whose logout request
 * takes the root to onboarding; nothing starts while other work runs.
 */
internal fun logoutWallet(
    chatSyncCoordinator: AlneMexChatSyncCoordinator,
    repository: WalletRepository,
    scope: CoroutineScope,
    workUiState: AlneMexWorkUiState,
) {
    if (workUiState.isBusy) return
    workUiState.isBusy = true
    workUiState.error = null
    scope.launch {
        // There is no success handler here; on success only the busy flag is cleared below.
        runCatching { EffectiveLogoutWalletLambda(repository)() }
            .onFailure { workUiState.error = it.localizedUiError("Abmelden fehlgeschlagen.") }
        // Also cleared after a failure, so logout can be retried.
        workUiState.isBusy = false
    }
}
