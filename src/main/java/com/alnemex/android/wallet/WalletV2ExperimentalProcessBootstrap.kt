/*
 * Installs the experimental wallet runtime for the process. A transition is begun synchronously on
 * the caller's thread. Then an IO coroutine builds the secure store, activation store,
 * protected-capability provider and snapshot loader, and publishes the current snapshot through a
 * coordinator. The success path and the failure fallback both publish against that same
 * transition. The fallback supplies a locked IntegrityFailure snapshot with every capability
 * protected.
 */
package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.db.AlneMexDatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object WalletV2ExperimentalProcessBootstrap {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later installs can still
     * launch. The IO dispatcher hosts the store and database construction.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun install(context: Context) {
        // The application context outlives any activity, so the background work holds no
        // shorter-lived context.
        val applicationContext = context.applicationContext
        val buildConfiguration = WalletV2FeatureFlags.buildConfiguration
        // Begun before launching so the transition exists before any background work runs; both
        // publish paths below reuse it.
        val transition = WalletV2ExperimentalPresentationRuntime.beginTransition(buildConfiguration)
        scope.launch {
            // Stays null when building fails, so the fallback below then names no wallet root.
            var builtLoader: WalletV2ExperimentalSnapshotLoader? = null
            // If building the store, database or loader, or publishing fails, an IntegrityFailure
            // snapshot is published with mutations paused. The resolver then locks writes and
            // includes no capability.
            runCatching {
                val secureStore = SecureWalletStore(applicationContext)
                val loader = WalletV2ExperimentalSnapshotLoader(
                    walletStore = secureStore,
                    activationStore =
                        SharedPreferencesWalletV2ExperimentalActivationStore(
                            applicationContext,
                        ),
                    buildConfiguration = buildConfiguration,
                    protectedCapabilityProvider =
                        AndroidWalletV2ProtectedCapabilityProvider(
                            context = applicationContext,
                            database = AlneMexDatabaseProvider.get(applicationContext),
                        ),
                ).also { builtLoader = it }
                val coordinator = WalletV2ExperimentalRuntimeCoordinator(
                    runtime = WalletV2ExperimentalPresentationRuntime,
                    snapshotLoader = loader,
                    buildConfiguration = buildConfiguration,
                )
                // Any exception thrown here reaches the onFailure fallback, just like a failure
                // while building the dependencies.
                coordinator.publishCurrent(transition)
            }
                .onFailure {
                    // Fall back to a locked-down state that keeps every capability protected.
                    WalletV2ExperimentalPresentationRuntime.publish(
                        transition,
                        WalletV2ExperimentalActivationSnapshot(
                            state = WalletV2ExperimentalActivationState.IntegrityFailure,
                            walletRootId = builtLoader?.currentWalletRootId(),
                            record = null,
                            buildConfiguration = buildConfiguration,
                            protectedCapabilities =
                                WalletV2ExperimentalCapability.entries.toSet(),
                            emergencyMutationPaused = true,
                        ),
                    )
                }
        }
    }
}
