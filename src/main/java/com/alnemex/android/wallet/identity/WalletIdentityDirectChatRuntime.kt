/*
 * Builds outbound and inbound direct-chat identity resolvers that delegate to
 * WalletIdentityIntegration and read stored bindings through one database provider held by this
 * object. Each public factory turns its input into a configuration-provider lambda and hands off
 * to a private builder. The default overloads re-read the experimental presentation runtime's
 * new-use configuration on every resolve, while the explicit overloads pin the value passed in. At
 * resolve time the builder gets the database from the application context, wraps it in
 * RoomWalletIdentityStorage and passes lookup adapters into the integration call.
 */
package com.alnemex.android.wallet.identity

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletV2ExperimentalPresentationRuntime
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

/**
 * Shared runtime composition for identity-aware chat integrations.
 *
 * Inbound and outbound resolvers both read from the same process-shared
 * database provider.
 */
object WalletIdentityDirectChatRuntime {
    /**
     * Single instance for the object's lifetime, so every resolver built here, whichever overload
     * or direction, asks the same provider for its database.
     */
    private val databaseProvider = WalletIdentityDatabaseProvider()

    /**
     * Creates an outbound resolver backed by the shared database.  Each
     * [resolve] call reads the current feature configuration and performs a
     * fresh binding lookup.
     */
    fun outboundResolver(
        context: Context,
        surface: WalletAddressSurface = WalletAddressSurface.Chat,
    ): WalletIdentityOutboundDirectChatResolver =
        outboundResolver(context, surface) {
            // Evaluated inside resolve rather than here, so a configuration change in the runtime
            // takes effect on the next resolution without rebuilding the resolver.
            WalletV2ExperimentalPresentationRuntime.resolution.newUseConfiguration
        }

    /**
     * Creates a resolver that always uses the given feature configuration.
     */
    fun outboundResolver(
        context: Context,
        surface: WalletAddressSurface = WalletAddressSurface.Chat,
        configuration: WalletV2FeatureConfiguration,
    ): WalletIdentityOutboundDirectChatResolver =
        outboundResolver(context, surface) { configuration }

    /**
     * Common builder for both outbound overloads: the surface is fixed when the resolver is
     * created, while the configuration comes from the provider on each call.
     */
    private fun outboundResolver(
        context: Context,
        surface: WalletAddressSurface,
        configurationProvider: () -> WalletV2FeatureConfiguration,
    ): WalletIdentityOutboundDirectChatResolver {
        // Only the application context is captured, so a long-lived resolver does not keep the
        // caller's possibly shorter-lived context alive.
        val applicationContext = context.applicationContext
        return object : WalletIdentityOutboundDirectChatResolver {
            override suspend fun resolve(
                legacyPeerAddress: String,
                network: CoreNetwork,
            ): OutboundWalletIdentityDirectChatResolution {
                // Read once per resolve, so one resolution sees a single configuration even if the
                // provider would return a different value later.
                val configuration = configurationProvider()
                return WalletIdentityIntegration.resolveOutboundDirectChat(
                    surface = surface,
                    localPeerAddress = legacyPeerAddress,
                    network = network,
                    configuration = configuration,
                    lookup =
                        object : WalletIdentityOutboundDirectChatLookup {
                            // The database and storage wrapper are obtained on each find call,
                            // only when the integration asks for a binding.
                            override suspend fun find(peerAddress: String) =
                                databaseProvider
                                    .get(applicationContext)
                                    .let { RoomWalletIdentityStorage(it) }
                                    .boundChatForPeerAddress(peerAddress)
                        },
                )
            }
        }
    }

    /**
     * Creates an inbound resolver using the same database as the outbound
     * resolver.  Each call looks up contacts and chat bindings afresh.
     */
    fun inboundResolver(
        context: Context,
        surface: WalletAddressSurface = WalletAddressSurface.Chat,
    ): WalletIdentityInboundDirectChatResolver =
        inboundResolver(context, surface) {
            WalletV2ExperimentalPresentationRuntime.resolution.newUseConfiguration
        }

    /**
     * Pinned inbound variant: the given configuration is captured once and used for every resolve,
     * whatever the runtime's current value is.
     */
    fun inboundResolver(
        context: Context,
        surface: WalletAddressSurface = WalletAddressSurface.Chat,
        configuration: WalletV2FeatureConfiguration,
    ): WalletIdentityInboundDirectChatResolver =
        inboundResolver(context, surface) { configuration }

    private fun inboundResolver(
        context: Context,
        surface: WalletAddressSurface,
        configurationProvider: () -> WalletV2FeatureConfiguration,
    ): WalletIdentityInboundDirectChatResolver {
        val applicationContext = context.applicationContext
        return object : WalletIdentityInboundDirectChatResolver {
            override suspend fun resolve(
                legacyPeerAddress: String,
                wireSenderAddress: String?,
                network: CoreNetwork,
                nowMillis: Long,
            ): InboundWalletIdentityDirectChatResolution {
                val configuration = configurationProvider()
                // One storage wrapper backs both lookup functions of this call, so the contact and
                // chat-binding reads go through the same instance.
                val storage by lazy {
                    databaseProvider
                        .get(applicationContext)
                        .let { RoomWalletIdentityStorage(it) }
                }
                // A null wire sender falls back to the legacy peer address; for example, wire null
                // with legacy "p1" passes "p1" as both addresses.
                return WalletIdentityIntegration.resolveInboundDirectChat(
                    surface = surface,
                    legacyPeerAddress = legacyPeerAddress,
                    wireSenderAddress = wireSenderAddress ?: legacyPeerAddress,
                    network = network,
                    nowMillis = nowMillis,
                    configuration = configuration,
                    lookup =
                        WalletIdentityInboundDirectChatLookupDependencies(
                            storage::contactForIdentityAddress,
                            storage::chatBinding,
                        ),
                )
            }
        }
    }

}
