package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * growthFirstRunEnabled is fixed when this object is built, while walletState stays a live shared
 * reference.
 */
private class NavigateBackFromWalletScreen(
    private val workUiState: AlneMexWorkUiState,
    private val rootUiState: AlneMexRootUiState,
    private val growthFirstRunEnabled: Boolean,
    private val scope: CoroutineScope,
    private val growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    private val walletState: MutableState<WalletSummary?>,
) : () -> Unit {
    /**
     * workUiState is the receiver here, so it is not among the forwarded arguments.
     */
    override fun invoke() =
        workUiState.navigateBackFromWalletScreen(
            rootUiState,
            growthFirstRunEnabled,
            scope,
            growthIdentityBackupCoordinator,
            walletState,
        )
}

/**
 * Back from a setup screen: with a wallet to Home. Without one, an import or backup restore goes
 * back to the restore choices during the growth first run; otherwise the setup's identity
 * operation is released and the first screen shows again.
 */
internal fun AlneMexWorkUiState.navigateBackFromWalletScreen(
    rootUiState: AlneMexRootUiState,
    growthFirstRunEnabled: Boolean,
    scope: CoroutineScope,
    growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    walletState: MutableState<WalletSummary?>,
) {
    when {
        walletState.value != null -> rootUiState.screen = WalletScreen.Home
        !growthFirstRunEnabled -> rootUiState.screen = WalletScreen.Onboarding
        rootUiState.screen == WalletScreen.Import || rootUiState.screen == WalletScreen.RestoreBackup ->
            rootUiState.screen = WalletScreen.RestoreChoices
        isBusy -> Unit
        else -> scope.launch {
            runCatching {
                growthIdentityBackupCoordinator.recoverExternalIdentityOperation(
                    restoreChoicesGrowthIdentityBackupHandler(rootUiState)
                )
            }
            rootUiState.screen = WalletScreen.GrowthWelcome
        }
    }
}
