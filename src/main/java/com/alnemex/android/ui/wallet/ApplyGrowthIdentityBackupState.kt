package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthBackupFinishRoute
import com.alnemex.android.growth.GrowthFirstRunStep
import com.alnemex.android.growth.GrowthIdentityBackupViewState

/**
 * Publishes an identity-backup state emitted by the coordinator to the root state.
 */
internal fun applyGrowthIdentityBackupState(rootUiState: AlneMexRootUiState, state: GrowthIdentityBackupViewState) {
    rootUiState.growthIdentityBackup = state
}

/**
 * Moves the root to the screen of a finished backup's route. Returns true when the wallet is now
 * shown as available (identity ready or chats); Stay and the coordinator route change nothing.
 */
internal fun AlneMexRootUiState.applyGrowthBackupFinishRoute(
    route: GrowthBackupFinishRoute,
    firstRunEnabled: Boolean,
): Boolean = when (route) {
    GrowthBackupFinishRoute.IdentityReady -> {
        growthFirstRunStep = GrowthFirstRunStep.IdentityReady
        screen = WalletScreen.GrowthIdentityReady
        true
    }
    GrowthBackupFinishRoute.Chats -> {
        if (firstRunEnabled) growthFirstRunStep = GrowthFirstRunStep.Complete
        selectedTab = AppTab.Chats
        screen = WalletScreen.Home
        true
    }
    GrowthBackupFinishRoute.CompleteActiveFirstRun,
    GrowthBackupFinishRoute.Stay -> false
}
