/*
 * Gives the restore-choices screen the same gated opening as import. RestoreChoicesScreenOpener
 * holds the dependencies as a () -> Unit, and openRestoreChoicesScreen passes
 * WalletScreen.RestoreChoices and the handler from restoreChoicesGrowthIdentityBackupHandler to
 * openGrowthSetupScreen.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import kotlinx.coroutines.CoroutineScope

internal class RestoreChoicesScreenOpener(
    private val growthFirstRunEnabled: Boolean,
    private val workUiState: AlneMexWorkUiState,
    private val rootUiState: AlneMexRootUiState,
    private val scope: CoroutineScope,
    private val growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep this correct: this class lists workUiState before rootUiState,
        // while openGrowthSetupScreen takes them in the opposite order.
        openRestoreChoicesScreen(
            growthFirstRunEnabled = growthFirstRunEnabled,
            workUiState = workUiState,
            rootUiState = rootUiState,
            scope = scope,
            growthIdentityBackupCoordinator = growthIdentityBackupCoordinator
        )
    }
}

/** Opens the restore choices; see openGrowthSetupScreen. */
internal fun openRestoreChoicesScreen(
    growthFirstRunEnabled: Boolean,
    workUiState: AlneMexWorkUiState,
    rootUiState: AlneMexRootUiState,
    scope: CoroutineScope,
    growthIdentityBackupCoordinator: GrowthIdentityBackupCoordinator
) = openGrowthSetupScreen(
    WalletScreen.RestoreChoices,
    growthFirstRunEnabled,
    rootUiState,
    workUiState,
    scope,
    growthIdentityBackupCoordinator,
    restoreChoicesGrowthIdentityBackupHandler(rootUiState),
)
