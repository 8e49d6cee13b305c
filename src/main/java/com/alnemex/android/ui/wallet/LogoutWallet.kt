package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the chat sync coordinator together with the repository, so logout becomes a single
 * no-argument callback.
 */
private class LogoutWallet(
    private val chatSyncCoordinator: AlneMexChatSyncCoordinator,
    private val repository: WalletRepository,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState,
) : () -> Unit {
    override fun invoke() =
        logoutWallet(chatSyncCoordinator, repository, scope, workUiState)
}

/**
 * Suspends until the repository logout returns, and any failure propagates to the caller.
 */
internal suspend fun logoutWallet(repository: WalletRepository) {
    repository.logoutWallet()
}
