/*
 * Builds a callback that applies each backup view state to the given root UI state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupViewState

internal fun createWalletBoundBackupStateHandler(rootUiState: AlneMexRootUiState): (GrowthIdentityBackupViewState) -> Unit = { state -> applyGrowthIdentityBackupState(rootUiState, state) }
