/*
 * Builds a callback that forwards each backup view state to applyGrowthIdentityBackupState for the
 * root state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupViewState

internal fun createWalletPreparedBackupStateHandler(rootUiState: AlneMexRootUiState): (GrowthIdentityBackupViewState) -> Unit = { state -> applyGrowthIdentityBackupState(rootUiState, state) }
