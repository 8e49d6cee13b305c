/*
 * Settles how the UI moves on once an automatic backup finishes. It first resolves a route from
 * the first-run flag, the current first-run step and the backup state. The route that completes an
 * active first run works on appScope: it turns the export result into a backup artifact, lets the
 * coordinator record it while its states are written into uiState, and moves to IdentityReady only
 * once the backup is complete. Every other route is applied to uiState directly. Either way,
 * onWalletAvailable is called only when applying the route returns true.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.backup.AlneMexAutomaticBackupResult
import com.alnemex.android.growth.GrowthBackupFinishRoute
import com.alnemex.android.growth.GrowthBackupFinishRoutingPolicy
import com.alnemex.android.growth.GrowthIdentityBackupArtifact
import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GrowthBackupFinishHandler(
    private val firstRunEnabled: Boolean,
    private val coordinator: GrowthIdentityBackupCoordinator?,
    private val appScope: CoroutineScope,
    private val uiState: AlneMexRootUiState,
    private val appCallbacks: AlneMexAppCallbacks,
    private val currentWallet: () -> WalletSummary?,
) {
    fun finish(result: AlneMexAutomaticBackupResult) {
        when (
            val route = GrowthBackupFinishRoutingPolicy.resolve(
                firstRunEnabled = firstRunEnabled,
                firstRunStep = uiState.growthFirstRunStep,
                backupState = uiState.growthIdentityBackup,
            )
        ) {
            GrowthBackupFinishRoute.CompleteActiveFirstRun -> {
                // With no current wallet the finish is dropped before any coroutine starts, so
                // neither the backup state nor the route changes.
                if (currentWallet() == null) return
                // A null coordinator also ends here without side effects, since only the
                // coordinator can mark the backup complete.
                val activeCoordinator = coordinator ?: return
                appScope.launch {
                    // The receipt material joins six export figures with colons, e.g. exported at
                    // 1000 ms, 3 tables, 40 rows, 2 media files, 512 media bytes, 4096 backup
                    // bytes gives "1000:3:40:2:512:4096".
                    val artifact = GrowthIdentityBackupArtifact(
                        exportedAtMillis = result.exportResult.exportedAtMillis,
                        backupBytes = result.exportResult.backupBytes,
                        receiptMaterial = listOf(
                            result.exportResult.exportedAtMillis,
                            result.exportResult.tableCount,
                            result.exportResult.rowCount,
                            result.exportResult.mediaFileCount,
                            result.exportResult.mediaBytes,
                            result.exportResult.backupBytes,
                        ).joinToString(":"),
                    )
                    // Each state the coordinator reports is written into uiState through this
                    // callback before the final state is returned.
                    val nextState = activeCoordinator.completeExternalBackupResult(artifact) { state ->
                        applyGrowthIdentityBackupState(uiState, state)
                    }
                    // Both checks must pass. An incomplete backup never applies IdentityReady, and
                    // the route is applied only after the backup state has reached uiState.
                    if (
                        nextState.isComplete && uiState.applyGrowthBackupFinishRoute(
                            route = GrowthBackupFinishRoute.IdentityReady,
                            firstRunEnabled = firstRunEnabled,
                        )
                    ) {
                        appCallbacks.onWalletAvailable()
                    }
                }
            }
            else -> {
                // For every other route, the returned flag decides whether the app is told a
                // wallet is available.
                if (uiState.applyGrowthBackupFinishRoute(route, firstRunEnabled)) {
                    appCallbacks.onWalletAvailable()
                }
            }
        }
    }
}
