/*
 * Turns an owner selection into a WalletKnsOwnerBinding that pairs a mode with a route, or throws
 * a failure built from a WalletKnsOperationFailure. The legacy branch only validates the route the
 * caller passes in. The communication branch checks the feature configuration, loads a route from
 * the provider, validates it, and then checks the configuration again for that route's network.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

internal object WalletKnsOwnerRouteSelector {
    fun select(
        selection: WalletKnsOwnerSelection,
        configuration: WalletV2FeatureConfiguration,
        legacyCompatibilityRoute: WalletAddressRoute,
        communicationIdentityRouteProvider: WalletKnsCommunicationIdentityRouteProvider,
    ): WalletKnsOwnerBinding {
        return when (selection) {
            WalletKnsOwnerSelection.LegacyCompatibility -> {
                // The legacy route is used as given, and the configuration is not consulted on
                // this branch.
                if (!WalletKnsRouteValidator.isLegacy(legacyCompatibilityRoute)) {
                    throw failure(WalletKnsOperationFailure.InvalidRoute)
                }
                WalletKnsOwnerBinding(
                    mode = WalletKnsOwnerBindingMode.LegacyCompatibility,
                    route = legacyCompatibilityRoute,
                )
            }

            WalletKnsOwnerSelection.CommunicationIdentity -> {
                selectCommunication(configuration, communicationIdentityRouteProvider)
            }
        }
    }

    fun selectCommunication(
        configuration: WalletV2FeatureConfiguration,
        communicationIdentityRouteProvider: WalletKnsCommunicationIdentityRouteProvider,
    ): WalletKnsOwnerBinding {
        // This runs before load, so the provider is never called while the feature is disabled.
        if (!WalletKnsAvailability.isEnabled(configuration)) {
            throw failure(WalletKnsOperationFailure.FeatureDisabled)
        }
        val route = communicationIdentityRouteProvider.load()
            ?: throw failure(WalletKnsOperationFailure.IdentityUnavailable)
        if (!WalletKnsRouteValidator.isCommunication(route)) {
            throw failure(WalletKnsOperationFailure.InvalidRoute)
        }
        // This second check is network-specific, and it can only run once the loaded route is
        // known.
        if (!WalletKnsAvailability.isEnabled(configuration, route.network)) {
            throw failure(WalletKnsOperationFailure.FeatureDisabled)
        }
        return WalletKnsOwnerBinding(
            mode = WalletKnsOwnerBindingMode.CommunicationIdentity,
            route = route,
        )
    }
}
