package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * growthFirstRunEnabled is a plain Boolean copied at construction, so a change to that flag needs
 * a new WalletCreator. network and wallet stay live MutableState holders, and wallet may hold
 * null.
 */
internal class WalletCreator(
    private val growthFirstRunEnabled: Boolean,
    private val growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    private val rootUiState: AlneMexRootUiState,
    private val callbacks: AlneMexAppCallbacks,
    private val repository: WalletRepository,
    private val network: MutableState<CoreNetwork>,
    private val wallet: MutableState<WalletSummary?>,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState
) : () -> Unit {
    override fun invoke() {
        createWallet(
            growthFirstRunEnabled = growthFirstRunEnabled,
            growthIdentityBackupCoordinator = growthIdentityBackupCoordinator,
            rootUiState = rootUiState,
            callbacks = callbacks,
            repository = repository,
            network = network,
            wallet = wallet,
            scope = scope,
            workUiState = workUiState
        )
    }
}
