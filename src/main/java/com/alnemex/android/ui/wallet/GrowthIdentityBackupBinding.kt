/*
 * Holds the root UI state and, each time it is invoked with a backup view state, applies that
 * state to the root.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupViewState

internal class GrowthIdentityBackupBinding(
    private val root: AlneMexRootUiState,
) : (GrowthIdentityBackupViewState) -> Unit {
    override fun invoke(state: GrowthIdentityBackupViewState) {
        applyGrowthIdentityBackupState(root, state)
    }
}
