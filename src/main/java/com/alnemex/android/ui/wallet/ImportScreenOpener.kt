package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no arguments per call. Every input, including growthFirstRunEnabled, is fixed when this
 * object is built, so it must be rebuilt if the flag changes.
 */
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
