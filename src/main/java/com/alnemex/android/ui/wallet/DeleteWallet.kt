package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike LogoutWallet, this also carries growth and wallet state. The first-run flag is captured
 * once, at construction.
 */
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
    /**
     * Each invocation calls deleteWallet again with the same captured objects. Nothing guards
     * against repeated calls.
     */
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
