/*
 * Returns a callback that writes each growth identity backup view state it receives into the given
 * root UI state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupViewState

private fun growthIdentityBackupStateHandler(
	rootUiState: AlneMexRootUiState
): (GrowthIdentityBackupViewState) -> Unit {
	return { next ->
		applyGrowthIdentityBackupState(rootUiState, next)
	}
}
