/*
 * Changes wallet-gate state in two steps: beginTransition bumps the generation and installs a
 * placeholder with mutation paused, then publish validates a loaded snapshot and marks it Ready
 * only if its generation is still current. Both writes run under one lock, and readers use the
 * flow or the latest value. Between the two steps, lookups stay authorized only for the root that
 * was last Ready.
 */
package com.alnemex.android.wallet

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class WalletV2ExperimentalRuntimeStateMachine(
    initialBuildConfiguration: WalletV2FeatureConfiguration =
        WalletV2FeatureConfiguration.Disabled,
) : WalletV2ExperimentalRuntime {
    /**
     * Guards each read-check-write sequence; without it two concurrent transitions could read the
     * same generation.
     */
    private val lock = Any()
    /**
     * Starts Ready at generation 0 with no wallet, so every root lookup before the first refresh
     * resolves as disabled.
     */
    private val mutableStates = MutableStateFlow(
        WalletV2ExperimentalRuntimeState(
            generation = 0L,
            phase = WalletV2ExperimentalRuntimePhase.Ready,
            snapshot = WalletV2ExperimentalActivationSnapshot.noWallet(
                buildConfiguration = initialBuildConfiguration
            ),
            protectedWalletRootId = null
        )
    )
    override val states = mutableStates.asStateFlow()
    override val state: WalletV2ExperimentalRuntimeState
        get() = mutableStates.value

    override fun beginTransition(
        buildConfiguration: WalletV2FeatureConfiguration,
    ): WalletV2ExperimentalRuntimeTransition = synchronized(lock) {
        val currentState = mutableStates.value
        val generation = currentState.generation + 1L
        // Fails with IllegalStateException only when the generation is already Long.MAX_VALUE,
        // because adding one wraps to a negative number.
        check(generation > currentState.generation)
        // While transitioning, keep protecting the root that was last authorized.
        val protectedRoot =
            if (currentState.phase == WalletV2ExperimentalRuntimePhase.Ready) {
                currentState.snapshot.walletRootId
            } else {
                currentState.protectedWalletRootId
            }
        // The placeholder drops the root and record but keeps the earlier protected capabilities,
        // and it pauses mutation until a publish replaces it.
        mutableStates.value = WalletV2ExperimentalRuntimeState(
            generation = generation,
            phase = WalletV2ExperimentalRuntimePhase.Transitioning,
            snapshot = WalletV2ExperimentalActivationSnapshot(
                state = WalletV2ExperimentalActivationState.NoWallet,
                walletRootId = null,
                record = null,
                buildConfiguration = buildConfiguration,
                protectedCapabilities = currentState.snapshot.protectedCapabilities,
                emergencyMutationPaused = true
            ),
            protectedWalletRootId = protectedRoot
        )
        WalletV2ExperimentalRuntimeTransition(generation, buildConfiguration)
    }

    override fun publish(
        transition: WalletV2ExperimentalRuntimeTransition,
        snapshot: WalletV2ExperimentalActivationSnapshot,
    ): Boolean = synchronized(lock) {
        val currentState = mutableStates.value
        // Rejects a stale transition, meaning one superseded by a newer beginTransition or one
        // whose generation was already published.
        if (
            currentState.generation != transition.generation ||
            currentState.phase != WalletV2ExperimentalRuntimePhase.Transitioning
        ) {
            return false
        }
        val normalized = snapshot.normalizedFor(transition.buildConfiguration)
        // A snapshot that fails normalization is still published as IntegrityFailure with mutation
        // paused. It keeps its root only if that root is canonical, and it combines its protected
        // capabilities with the placeholder's.
        val publishedSnapshot = normalized ?: WalletV2ExperimentalActivationSnapshot(
            state = WalletV2ExperimentalActivationState.IntegrityFailure,
            walletRootId = snapshot.walletRootId.canonicalRootOrNull(),
            record = null,
            buildConfiguration = transition.buildConfiguration,
            protectedCapabilities =
                snapshot.protectedCapabilities + currentState.snapshot.protectedCapabilities,
            emergencyMutationPaused = true
        )
        mutableStates.value = WalletV2ExperimentalRuntimeState(
            generation = transition.generation,
            phase = WalletV2ExperimentalRuntimePhase.Ready,
            snapshot = publishedSnapshot,
            protectedWalletRootId = publishedSnapshot.walletRootId
        )
        // Returns true only if the loaded snapshot was accepted; the fallback still ends Ready but
        // reports false.
        normalized != null
    }

    override fun resolutionForWalletRoot(
        walletRootId: String?,
    ): WalletV2ExperimentalGateResolution {
        // Takes one unlocked read. The state object is replaced whole, so all the checks below see
        // one generation.
        val currentState = mutableStates.value
        // A null or non-canonical root never matches and gets the no-wallet resolution.
        val canonicalRoot = walletRootId.canonicalRootOrNull()
            ?: return disabledResolution(currentState.snapshot.buildConfiguration)
        val authorizedRoot = when (currentState.phase) {
            WalletV2ExperimentalRuntimePhase.Ready ->
                currentState.snapshot.walletRootId
            WalletV2ExperimentalRuntimePhase.Transitioning ->
                currentState.protectedWalletRootId
        }
        // During a transition, a matching root gets the placeholder's resolution, while any other
        // root is treated as unknown.
        return if (authorizedRoot == canonicalRoot) {
            currentState.resolution
        } else {
            disabledResolution(currentState.snapshot.buildConfiguration)
        }
    }

    private fun WalletV2ExperimentalActivationSnapshot.normalizedFor(
        expectedBuildConfiguration: WalletV2FeatureConfiguration,
    ): WalletV2ExperimentalActivationSnapshot? {
        // Returns null to reject a build-configuration mismatch or any state whose root or record
        // breaks the rules below.
        if (buildConfiguration != expectedBuildConfiguration) return null
        val canonicalRoot = walletRootId.canonicalRootOrNull()
        return when (state) {
            WalletV2ExperimentalActivationState.NoWallet ->
                takeIf { walletRootId == null && record == null }
            WalletV2ExperimentalActivationState.Inactive ->
                takeIf {
                    record == null &&
                        (walletRootId == null || canonicalRoot == walletRootId)
                }
            WalletV2ExperimentalActivationState.IntegrityFailure ->
                takeIf {
                    record == null &&
                        (walletRootId == null || canonicalRoot == walletRootId)
                }
            // Active needs a canonical root and a record that validates against that root without
            // throwing and reports a valid base activation. The validated record replaces the
            // original.
            WalletV2ExperimentalActivationState.Active -> {
                val root = canonicalRoot ?: return null
                val activationRecord = record ?: return null
                val validRecord = runCatching { activationRecord.validated(root) }
                    .getOrNull()
                    ?.takeIf { it.hasValidBaseActivation }
                    ?: return null
                copy(walletRootId = root, record = validRecord)
            }
        }
    }

    private fun disabledResolution(
        buildConfiguration: WalletV2FeatureConfiguration,
    ) = WalletV2ExperimentalGateResolver.resolve(
        WalletV2ExperimentalActivationSnapshot.noWallet(
            buildConfiguration = buildConfiguration
        )
    )

    // Accepts only roots already written as lowercase canonical UUIDs.
    private fun String?.canonicalRootOrNull(): String? {
        val root = this ?: return null
        return runCatching {
            // For example, an uppercase UUID, or a short form such as 1-2-3-4-5 that toString pads
            // out, differs from its rebuilt text and yields null.
            UUID.fromString(root).toString().lowercase(Locale.ROOT)
        }.getOrNull().takeIf { it == root }
    }

}
