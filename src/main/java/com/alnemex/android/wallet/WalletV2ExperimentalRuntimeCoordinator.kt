/*
 * Opens a new transition on the runtime with the fixed build configuration, then publishes the
 * loader's snapshot against it, so every refresh runs as begin-then-publish.
 */
package com.alnemex.android.wallet

internal class WalletV2ExperimentalRuntimeCoordinator(
    private val runtime: WalletV2ExperimentalRuntime,
    private val snapshotLoader: WalletV2ExperimentalSnapshotLoader,
    private val buildConfiguration: WalletV2FeatureConfiguration,
) {
    fun beginTransition() = runtime.beginTransition(buildConfiguration)

    suspend fun publishCurrent(
        transition: WalletV2ExperimentalRuntimeTransition,
    ): Boolean = runtime.publish(
        transition = transition,
        snapshot = snapshotLoader.load(),
    )

    /**
     * The new generation is taken before loading, so an older refresh still loading no longer
     * holds the current generation.
     */
    suspend fun refresh(): Boolean = publishCurrent(beginTransition())

    fun resolutionForCurrentWallet(): WalletV2ExperimentalGateResolution =
        runtime.resolutionForWalletRoot(snapshotLoader.currentWalletRootId())
}
