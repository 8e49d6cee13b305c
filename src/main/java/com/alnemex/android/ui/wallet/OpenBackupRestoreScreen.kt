/*
 * Exposes openBackupRestoreScreen on the work UI state as a no-argument callback, passing the root
 * UI state.
 */
package com.alnemex.android.ui.wallet

internal class OpenBackupRestoreScreen(
    private val workUiState: AlneMexWorkUiState,
    private val rootUiState: AlneMexRootUiState,
) : () -> Unit {
    override fun invoke() =
        workUiState.openBackupRestoreScreen(rootUiState)
}
