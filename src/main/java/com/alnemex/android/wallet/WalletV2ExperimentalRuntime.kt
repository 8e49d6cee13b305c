/*
 * Contract for a runtime that exposes its current state both as a StateFlow and as a direct value,
 * begins transitions for a build configuration, publishes snapshots against them and resolves
 * gates per wallet root.
 */
package com.alnemex.android.wallet

import kotlinx.coroutines.flow.StateFlow

interface WalletV2ExperimentalRuntime {
    val states: StateFlow<WalletV2ExperimentalRuntimeState>
    val state: WalletV2ExperimentalRuntimeState

    fun beginTransition(
        buildConfiguration: WalletV2FeatureConfiguration,
    ): WalletV2ExperimentalRuntimeTransition

    fun publish(
        transition: WalletV2ExperimentalRuntimeTransition,
        snapshot: WalletV2ExperimentalActivationSnapshot,
    ): Boolean

    fun resolutionForWalletRoot(walletRootId: String?): WalletV2ExperimentalGateResolution
}
