/*
 * Computes the post-logout identity backup state on the IO dispatcher and sends the root UI to the
 * welcome screen, or to the failure screen if that throws.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.growth.GrowthIdentityLoadState
import com.alnemex.android.growth.firstRunStep

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadIdentityBackupState(
    rootUiState: AlneMexRootUiState,
    coordinator: GrowthIdentityBackupCoordinator?,
) {
    val state = try {
        withContext(Dispatchers.IO) {
            resetIdentityState(coordinator)
        }
    } catch (error: CancellationException) {
        // Rethrown so a cancellation isn't shown as a load failure; other errors, including
        // requireNotNull's on a null coordinator, take the failure branch.
        throw error
    } catch (_: Throwable) {
        rootUiState.growthIdentityLoad = GrowthIdentityLoadState.Failed
        rootUiState.screen = WalletScreen.IdentityLoadFailed
        return
    }
    rootUiState.growthIdentityBackup = state
    rootUiState.growthIdentityLoad = GrowthIdentityLoadState.Absent
    rootUiState.growthFirstRunStep = state.firstRunStep()
    rootUiState.screen = WalletScreen.GrowthWelcome
}
