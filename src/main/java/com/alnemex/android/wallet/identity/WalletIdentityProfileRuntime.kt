/*
 * Builds the two identity resolvers for profile integration, both backed by one database provider
 * held by this object. Each resolver captures only the application context and, when called,
 * creates Room storage over the provider's database and passes its lookups to
 * WalletIdentityIntegration. A configuration given at build time is fixed; without one, each call
 * takes the current configuration.
 */
package com.alnemex.android.wallet.identity

import android.content.Context
import com.alnemex.android.wallet.WalletV2ExperimentalPresentationRuntime
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

/**
 * Shared runtime composition for identity-aware profile integrations, reading the same
 * process-shared identity database pattern as the direct-chat runtime.
 */
object WalletIdentityProfileRuntime {
    /**
     * One provider per process, shared by every resolver this object builds.
     */
    private val databaseProvider = WalletIdentityDatabaseProvider()

    /**
     * A null configuration reads the current runtime configuration on each resolve call.
     */
    fun syncTargetResolver(
        context: Context,
        configuration: WalletV2FeatureConfiguration? = null,
    ): WalletIdentityProfileSyncTargetResolver {
        // Only the application context is captured, so a long-lived resolver holds no
        // shorter-lived context.
        val applicationContext = context.applicationContext
        // Storage is created inside the lookup, so the database is reached only when the
        // integration asks for a bound chat.
        return WalletIdentityProfileSyncTargetResolver { stablePeerAddress, network, nowMillis ->
            WalletIdentityIntegration.profileSyncTargets(
                stablePeerAddress = stablePeerAddress,
                network = network,
                nowMillis = nowMillis,
                configuration = configuration ?: currentConfiguration(),
                lookup = WalletIdentityProfileSyncLookup { peerAddress ->
                    RoomWalletIdentityStorage(databaseProvider.get(applicationContext))
                        .boundChatForPeerAddress(peerAddress)
                },
            )
        }
    }

    fun inboundResolver(
        context: Context,
        configuration: WalletV2FeatureConfiguration? = null,
    ): WalletIdentityInboundProfileResolver {
        val applicationContext = context.applicationContext
        // Both lookup functions below share the one storage instance made for this call.
        return WalletIdentityInboundProfileResolver { legacyPeerAddress, wireOwnerAddress, network, nowMillis ->
            val storage by lazy { RoomWalletIdentityStorage(databaseProvider.get(applicationContext)) }
            WalletIdentityIntegration.resolveInboundProfile(
                legacyPeerAddress = legacyPeerAddress,
                // A missing owner is read as the legacy peer itself, the only owner an unknown
                // contact may have.
                wireOwnerAddress = wireOwnerAddress ?: legacyPeerAddress,
                network = network,
                nowMillis = nowMillis,
                configuration = configuration ?: currentConfiguration(),
                lookup = WalletIdentityInboundDirectChatLookupDependencies(
                    storage::contactForIdentityAddress,
                    storage::chatBinding,
                ),
            )
        }
    }

    /**
     * Read anew on each call, so a change in the presentation runtime applies to the next resolve.
     */
    private fun currentConfiguration(): WalletV2FeatureConfiguration =
        WalletV2ExperimentalPresentationRuntime.resolution.newUseConfiguration
}
