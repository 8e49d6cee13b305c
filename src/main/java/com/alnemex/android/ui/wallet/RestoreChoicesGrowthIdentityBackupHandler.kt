/*
 * Builds a callback for the restore choices screen that passes each identity backup view state on
 * to be applied to the given root UI state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupViewState

internal fun restoreChoicesGrowthIdentityBackupHandler(
    rootUiState: AlneMexRootUiState,
): (GrowthIdentityBackupViewState) -> Unit = { state ->
    applyGrowthIdentityBackupState(rootUiState, state)
}
