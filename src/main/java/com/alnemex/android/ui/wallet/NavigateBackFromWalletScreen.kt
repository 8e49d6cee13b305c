package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope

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
