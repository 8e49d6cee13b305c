/*
 * Turns an import tap into a screen change, optionally gated by the growth first-run identity
 * step. ImportScreenOpener holds every dependency so it can be passed as a plain () -> Unit.
 * openImportScreen fixes the target and handler, then calls openGrowthSetupScreen. That routine
 * either switches at once or runs the prepare step in a coroutine, guarded by workUiState.isBusy,
 * the same flag runWalletSetupAction uses.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import kotlinx.coroutines.CoroutineScope
import com.alnemex.android.growth.GrowthIdentityBackupViewState
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.launch

internal class ImportScreenOpener(
    private val growthFirstRunEnabled: Boolean,
    private val rootUiState: AlneMexRootUiState,
    private val workUiState: AlneMexWorkUiState,
    private val scope: CoroutineScope,
    private val growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator
) : () -> Unit {
    override fun invoke() {
        openImportScreen(
            growthFirstRunEnabled = growthFirstRunEnabled,
            rootUiState = rootUiState,
            workUiState = workUiState,
            scope = scope,
            growthIdentityBackupCoordinator = growthIdentityBackupCoordinator
        )
    }
}

/** Opens the import screen; see openGrowthSetupScreen. */
internal fun openImportScreen(
    growthFirstRunEnabled: Boolean,
    rootUiState: AlneMexRootUiState,
    workUiState: AlneMexWorkUiState,
    scope: CoroutineScope,
    growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator
) = openGrowthSetupScreen(
    WalletScreen.Import,
    growthFirstRunEnabled,
    rootUiState,
    workUiState,
    scope,
    growthIdentityBackupCoordinator,
    importScreenGrowthIdentityBackupHandler(rootUiState),
)

/**
 * Shows a restore screen. With the growth first run on, the setup's identity operation is prepared
 * first, and the screen opens only when the setup owns it.
 */
internal fun openGrowthSetupScreen(
    screen: WalletScreen,
    growthFirstRunEnabled: Boolean,
    rootUiState: AlneMexRootUiState,
    workUiState: AlneMexWorkUiState,
    scope: CoroutineScope,
    growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator,
    onState: (GrowthIdentityBackupViewState) -> Unit,
) {
    if (!growthFirstRunEnabled) {
        rootUiState.screen = screen
        return
    }
    // A repeat call while the prepare step runs returns silently instead of launching a second
    // one.
    if (workUiState.isBusy) return
    workUiState.isBusy = true
    workUiState.error = null
    scope.launch {
        // A result with a non-null error leaves the screen as it was and writes nothing to
        // workUiState.error; only a thrown exception gets the localized fallback message.
        runCatching { growthIdentityBackupCoordinator.prepareExternalIdentityOperation(onState) }
            .onSuccess { if (it.error == null) rootUiState.screen = screen }
            .onFailure { workUiState.error = it.localizedUiError("Wiederherstellung konnte nicht geöffnet werden.") }
        // Reached after either branch, so a failure never leaves the busy flag stuck at true.
        workUiState.isBusy = false
    }
}
