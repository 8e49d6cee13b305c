/*
 * Wraps the root UI state as a callback that applies each received identity backup state to it
 * through applyGrowthIdentityBackupState.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupViewState

internal class ImportWalletPreparedHandler(
    private val rootUiState: AlneMexRootUiState
) : (GrowthIdentityBackupViewState) -> Unit {
    override fun invoke(identityBackupState: GrowthIdentityBackupViewState) {
        applyGrowthIdentityBackupState(rootUiState, identityBackupState)
    }
}
