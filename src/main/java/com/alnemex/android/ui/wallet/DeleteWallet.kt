/*
 * Wraps deleteWallet as a no-argument callback. deleteWallet checks the shared busy flag, clears
 * the previous error and runs the three deletion steps in one runCatching inside a coroutine. Only
 * a full success clears the wallet, the backup phrase and the selected conversation.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.launch

private class DeleteWallet(
    private val chatSyncCoordinator: AlneMexChatSyncCoordinator,
    private val growthFirstRunEnabled: Boolean,
    private val rootUiState: AlneMexRootUiState,
    private val growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    private val callbacks: AlneMexAppCallbacks,
    private val repository: WalletRepository,
    private val walletState: MutableState<WalletSummary?>,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState,
) : () -> Unit {
    override fun invoke() =
        deleteWallet(
            chatSyncCoordinator,
            growthFirstRunEnabled,
            rootUiState,
            growthIdentityBackupCoordinator,
            callbacks,
            repository,
            walletState,
            scope,
            workUiState,
        )
}

/**
 * Deletes the wallet in the background while nothing else runs: the app's own hook first, then the
 * repository, then the growth setup records of the deleted identity. The root returns to the
 * first screen without a wallet.
 */
internal fun deleteWallet(
    chatSyncCoordinator: AlneMexChatSyncCoordinator,
    growthFirstRunEnabled: Boolean,
    rootUiState: AlneMexRootUiState,
    growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    callbacks: AlneMexAppCallbacks,
    repository: WalletRepository,
    walletState: MutableState<WalletSummary?>,
    scope: CoroutineScope,
    workUiState: AlneMexWorkUiState,
) {
    // The flag is set synchronously before launch, so a repeated call returns here until the
    // coroutine clears it.
    if (workUiState.isBusy) return
    workUiState.isBusy = true
    workUiState.error = null
    scope.launch {
        runCatching {
            // The owner is read while the wallet still exists.
            val owner = growthIdentityBackupCoordinator.ownerBeforeExplicitIdentityDeletion()
            // If the hook throws, the repository delete and the growth cleanup are skipped and
            // only the error is shown.
            runBeforeDeleteWalletCallback(callbacks)
            deleteWalletFromRepository(repository)
            // When no owner was read before deletion, the growth cleanup is skipped.
            owner?.let { growthIdentityBackupCoordinator.clearGrowthIdentityOnDelete(it) }
        }.onSuccess {
            walletState.value = null
            rootUiState.backupPhrase = null
            rootUiState.selectedConversationId = null
            rootUiState.screen = if (growthFirstRunEnabled) WalletScreen.GrowthWelcome else WalletScreen.Onboarding
        }.onFailure { workUiState.error = it.localizedUiError("Wallet konnte nicht gelöscht werden.") }
        // Runs after success and failure alike, so a failed delete can be retried.
        workUiState.isBusy = false
    }
}
