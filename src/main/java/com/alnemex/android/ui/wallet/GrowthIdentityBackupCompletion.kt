/*
 * A callback over the root UI state that applies each backup view state it receives through
 * applyGrowthIdentityBackupState.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupViewState

internal class GrowthIdentityBackupCompletion(
    private val root: AlneMexRootUiState,
) : (GrowthIdentityBackupViewState) -> Unit {
    override fun invoke(state: GrowthIdentityBackupViewState) {
        applyGrowthIdentityBackupState(root, state)
    }
}
