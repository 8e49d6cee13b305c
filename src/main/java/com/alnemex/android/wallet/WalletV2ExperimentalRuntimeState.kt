/*
 * Holds one immutable state per generation, and recomputes its gate resolutions from the snapshot
 * on every read rather than storing them.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalRuntimeState(
    val generation: Long,
    val phase: WalletV2ExperimentalRuntimePhase,
    val snapshot: WalletV2ExperimentalActivationSnapshot,
    val protectedWalletRootId: String?
) {
    val resolution: WalletV2ExperimentalGateResolution
        get() = WalletV2ExperimentalGateResolver.resolve(snapshot)

    /**
     * Until Ready, presentation gets the no-wallet resolution for the same build configuration,
     * which hides the placeholder snapshot.
     */
    val presentationResolution: WalletV2ExperimentalGateResolution
        get() = if (phase == WalletV2ExperimentalRuntimePhase.Ready) {
            resolution
        } else {
            WalletV2ExperimentalGateResolver.resolve(
                WalletV2ExperimentalActivationSnapshot.noWallet(
                    buildConfiguration = snapshot.buildConfiguration
                )
            )
        }
}
