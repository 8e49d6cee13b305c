/*
 * Builds an activation snapshot for the experimental v2 wallet by checking, in order, the session,
 * the stored wallet, its validated root metadata and the activation record for that root. load
 * stops at the first step that is logged out, missing or throwing, and returns a no-wallet,
 * inactive or integrity-failure snapshot. Protected capabilities come from the caller's override
 * when given; otherwise they come from the provider, with fallbacks if it throws.
 * currentWalletRootId repeats the first three checks and returns null instead of a snapshot.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.SecureWalletStore

class WalletV2ExperimentalSnapshotLoader(
    private val walletStore: SecureWalletStore,
    private val activationStore: WalletV2ExperimentalActivationStore,
    private val buildConfiguration: WalletV2FeatureConfiguration,
    private val protectedCapabilityProvider: WalletV2ProtectedCapabilityProvider,
) {
    suspend fun load(
        protectedCapabilitiesOverride: Set<WalletV2ExperimentalCapability>? = null,
        emergencyMutationPaused: Boolean = false,
    ): WalletV2ExperimentalActivationSnapshot {
        // A throwing session check gives an integrity failure with no root id, because the wallet
        // can't be identified yet. With a null override, orEmpty makes the capability set empty.
        val isLoggedOut = runCatching { walletStore.isSessionLoggedOut() }.getOrElse {
            return integrityFailure(
                walletRootId = null,
                protectedCapabilities = protectedCapabilitiesOverride.orEmpty(),
            )
        }
        // Being logged out counts as having no wallet, not as a failure.
        if (isLoggedOut) return WalletV2ExperimentalActivationSnapshot.noWallet(buildConfiguration)

        val wallet = runCatching { walletStore.load() }.getOrElse {
            return integrityFailure(
                walletRootId = null,
                protectedCapabilities = protectedCapabilitiesOverride.orEmpty(),
            )
        }
        if (wallet == null) return WalletV2ExperimentalActivationSnapshot.noWallet(buildConfiguration)

        // A null result, either because no metadata is stored or because validatedFor returned
        // null, gives an Inactive snapshot without a root id. A throw from either call gives an
        // integrity failure.
        val metadata = runCatching {
            walletStore.loadWalletRootMetadata(wallet)?.validatedFor(wallet)
        }.getOrElse {
            return integrityFailure(
                walletRootId = null,
                protectedCapabilities = protectedCapabilitiesOverride.orEmpty(),
            )
        } ?: return WalletV2ExperimentalActivationSnapshot(
            state = WalletV2ExperimentalActivationState.Inactive,
            walletRootId = null,
            record = null,
            buildConfiguration = buildConfiguration,
            emergencyMutationPaused = emergencyMutationPaused,
            protectedCapabilities = protectedCapabilitiesOverride.orEmpty(),
        )

        val walletRootId = metadata.walletRootId

        // Without an override, every capability stays protected when the provider itself fails.
        suspend fun rootIntegrityFailure(): WalletV2ExperimentalActivationSnapshot {
            val failureCapabilities = protectedCapabilitiesOverride
                ?: runCatching {
                    protectedCapabilityProvider.capabilitiesFor(
                        walletRootId = walletRootId,
                        state = WalletV2ExperimentalActivationState.IntegrityFailure,
                        record = null,
                    )
                }.getOrElse { WalletV2ExperimentalCapability.entries.toSet() }
            // Unlike the failures before the metadata was resolved, this one carries the resolved
            // root id.
            return integrityFailure(
                walletRootId = walletRootId,
                protectedCapabilities = failureCapabilities,
            )
        }

        // Only a throw counts as a failure here. A null record leads to the Inactive state below.
        val storedActivation = try {
            activationStore.load(walletRootId)
        } catch (_: Exception) {
            return rootIntegrityFailure()
        }
        // A stored record is kept only if validated succeeds for this root and
        // hasValidBaseActivation is true. When it is false, check throws, and mapCatching turns
        // that into a failure. The return inside getOrElse exits load itself.
        val activation = storedActivation?.let { stored ->
            runCatching { stored.validated(walletRootId = walletRootId) }
                .mapCatching { validated ->
                    check(validated.hasValidBaseActivation)
                    validated
                }
                .getOrElse { return rootIntegrityFailure() }
        }

        val state = if (activation == null) {
            WalletV2ExperimentalActivationState.Inactive
        } else {
            WalletV2ExperimentalActivationState.Active
        }
        val protectedCapabilities = protectedCapabilitiesOverride
            ?: runCatching {
                protectedCapabilityProvider.capabilitiesFor(
                    walletRootId = walletRootId,
                    state = state,
                    record = activation,
                )
            }.getOrElse {
                // If the provider throws while Active, the fallback keeps only the capabilities
                // the record accepts. For example, a record that accepts two entries yields
                // exactly those two. In the Inactive state the fallback is empty.
                if (state == WalletV2ExperimentalActivationState.Active) {
                    WalletV2ExperimentalCapability.entries
                        .filter { capability -> activation?.accepts(capability) == true }
                        .toSet()
                } else {
                    emptySet()
                }
            }
        // Here emergencyMutationPaused is the caller's value. integrityFailure always sets it to
        // true.
        return WalletV2ExperimentalActivationSnapshot(
            state = state,
            walletRootId = walletRootId,
            record = activation,
            buildConfiguration = buildConfiguration,
            protectedCapabilities = protectedCapabilities,
            emergencyMutationPaused = emergencyMutationPaused,
        )
    }

    fun currentWalletRootId(): String? {
        // A throwing session check is treated as logged out, so the result is null.
        val isLoggedOut = runCatching { walletStore.isSessionLoggedOut() }.getOrDefault(true)
        if (isLoggedOut) return null
        val wallet = runCatching { walletStore.load() }.getOrNull() ?: return null
        return runCatching {
            walletStore.loadWalletRootMetadata(wallet)?.validatedFor(wallet)?.walletRootId
        }.getOrNull()
    }

    /**
     * Integrity failures always pause mutation, whatever the caller passed, and never carry a
     * record.
     */
    private fun integrityFailure(
        walletRootId: String?,
        protectedCapabilities: Set<WalletV2ExperimentalCapability>,
    ): WalletV2ExperimentalActivationSnapshot = WalletV2ExperimentalActivationSnapshot(
        state = WalletV2ExperimentalActivationState.IntegrityFailure,
        walletRootId = walletRootId,
        record = null,
        buildConfiguration = buildConfiguration,
        emergencyMutationPaused = true,
        protectedCapabilities = protectedCapabilities,
    )
}
