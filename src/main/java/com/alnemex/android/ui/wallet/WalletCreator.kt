/*
 * Creates a wallet in the background and moves the UI to its seed-phrase backup. WalletCreator
 * holds the dependencies as a () -> Unit for createWallet, which hands an action to
 * runWalletSetupAction. The runner owns the busy guard and every UI update. The action only
 * decides whether a wallet comes back: with the growth first run on, it prepares the identity
 * operation before the repository call and binds it after.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.CreatedWallet
import kotlinx.coroutines.launch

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

/**
 * Creates a wallet and opens its seed-phrase backup, as the root's create button does. With the
 * growth first run on, the setup's identity operation is prepared first and bound to the new
 * wallet after.
 */
internal fun createWallet(
    growthFirstRunEnabled: Boolean,
    growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    rootUiState: AlneMexRootUiState,
    callbacks: AlneMexAppCallbacks,
    repository: WalletRepository,
    network: MutableState<CoreNetwork>,
    wallet: MutableState<WalletSummary?>,
    scope: CoroutineScope,
    workUiState: AlneMexWorkUiState
) = runWalletSetupAction(workUiState, scope, rootUiState, wallet, callbacks) {
    // A prepare result with an error ends the action with null, so no wallet is created, the
    // screen stays, and no error message is set.
    if (growthFirstRunEnabled &&
        growthIdentityBackupCoordinator.prepareExternalIdentityOperation(
            createWalletPreparedBackupStateHandler(rootUiState)
        ).error != null
    ) return@runWalletSetupAction null
    // also returns the created wallet unchanged; when createWalletCreated gives null, binding is
    // skipped and the runner changes nothing.
    createWalletCreated(repository, network)?.also {
        if (growthFirstRunEnabled) {
            // Binding runs only once a wallet exists, and its return value is ignored; only a
            // thrown exception would keep the new wallet from being applied.
            growthIdentityBackupCoordinator.bindExternalIdentity(createWalletBoundBackupStateHandler(rootUiState))
        }
    }
}

/**
 * Runs a create or import in the background while nothing else runs; a wallet it returns becomes
 * the active one and its phrase is shown on the backup screen.
 */
internal fun runWalletSetupAction(
    workUiState: AlneMexWorkUiState,
    scope: CoroutineScope,
    rootUiState: AlneMexRootUiState,
    wallet: MutableState<WalletSummary?>,
    callbacks: AlneMexAppCallbacks,
    action: suspend () -> CreatedWallet?,
) {
    // Shares the busy flag with openGrowthSetupScreen, so a setup started while either is running
    // is dropped without a message.
    if (workUiState.isBusy) return
    workUiState.isBusy = true
    workUiState.error = null
    scope.launch {
        runCatching { action() }
            .onSuccess { created ->
                if (created != null) {
                    // The wallet, phrase, import text and screen are all set before
                    // onWalletAvailable runs, so the callback comes after the new state is in
                    // place.
                    wallet.value = created.summary
                    rootUiState.backupPhrase = created.mnemonic
                    // Pending import text is cleared whichever path produced the wallet.
                    rootUiState.importText = ""
                    rootUiState.screen = WalletScreen.Backup
                    callbacks.onWalletAvailable()
                }
            }
            .onFailure { workUiState.error = it.localizedUiError("Wallet konnte nicht erstellt werden.") }
        // Cleared after success and failure alike, so the next setup can start.
        workUiState.isBusy = false
    }
}
