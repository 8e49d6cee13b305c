/*
 * Wraps importWallet as a no-argument callback. importWallet reads the typed phrase and hands
 * preparation, import and binding to runWalletSetupAction as one block.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope

private class ImportWallet(
    private val rootUiState: AlneMexRootUiState,
    private val growthFirstRunEnabled: Boolean,
    private val growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    private val callbacks: AlneMexAppCallbacks,
    private val repository: WalletRepository,
    private val networkState: MutableState<CoreNetwork>,
    private val walletState: MutableState<WalletSummary?>,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState,
) : () -> Unit {
    override fun invoke() =
        importWallet(
            rootUiState,
            growthFirstRunEnabled,
            growthIdentityBackupCoordinator,
            callbacks,
            repository,
            networkState,
            walletState,
            scope,
            workUiState,
        )
}

/**
 * Imports the phrase typed on the import screen, as the root's import button does; with the growth
 * first run on, the setup's identity operation is prepared first and bound to the imported wallet.
 */
internal fun importWallet(
    rootUiState: AlneMexRootUiState,
    growthFirstRunEnabled: Boolean,
    growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    callbacks: AlneMexAppCallbacks,
    repository: WalletRepository,
    networkState: MutableState<CoreNetwork>,
    walletState: MutableState<WalletSummary?>,
    scope: CoroutineScope,
    workUiState: AlneMexWorkUiState,
) {
    // The phrase is read and trimmed outside the block, at call time, so the block works with the
    // text as it stood when the import was triggered.
    val mnemonic = rootUiState.importText.trim()
    runWalletSetupAction(workUiState, scope, rootUiState, walletState, callbacks) {
        // The same handler is used to prepare and to bind, so binding refers to the operation
        // prepared here.
        val handler = ImportWalletPreparedHandler(rootUiState)
        // A preparation error ends the block with null before importCreatedWallet is called.
        if (growthFirstRunEnabled &&
            growthIdentityBackupCoordinator.prepareExternalIdentityOperation(handler).error != null
        ) return@runWalletSetupAction null
        // When importCreatedWallet yields null, binding is skipped and the block's result is that
        // null.
        importCreatedWallet(repository, mnemonic, networkState)?.also {
            if (growthFirstRunEnabled) growthIdentityBackupCoordinator.bindExternalIdentity(handler)
        }
    }
}
