/*
 * A process-wide runtime that forwards every member to one private state machine, so all callers
 * in the process share the same state and transitions.
 */
package com.alnemex.android.wallet

import kotlinx.coroutines.flow.StateFlow

object WalletV2ExperimentalPresentationRuntime : WalletV2ExperimentalRuntime {
    /**
     * The only instance, created with the object and never replaced; every transition and publish
     * goes through it.
     */
    private val stateMachine = WalletV2ExperimentalRuntimeStateMachine()

    override val states: StateFlow<WalletV2ExperimentalRuntimeState> get() = stateMachine.states
    override val state: WalletV2ExperimentalRuntimeState get() = stateMachine.state
    /**
     * Read from the current state on each access, so it reflects whatever was published most
     * recently.
     */
    val resolution: WalletV2ExperimentalGateResolution get() = state.presentationResolution

    override fun beginTransition(
        buildConfiguration: WalletV2FeatureConfiguration,
    ): WalletV2ExperimentalRuntimeTransition = stateMachine.beginTransition(buildConfiguration)

    override fun publish(
        transition: WalletV2ExperimentalRuntimeTransition,
        snapshot: WalletV2ExperimentalActivationSnapshot,
    ): Boolean = stateMachine.publish(transition, snapshot)

    override fun resolutionForWalletRoot(
        walletRootId: String?,
    ): WalletV2ExperimentalGateResolution = stateMachine.resolutionForWalletRoot(walletRootId)
}
