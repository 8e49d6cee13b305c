/*
 * Builds the profile outbound binding for a legacy route, and rotation availability for the
 * route's network decides whether a communication route is resolved at all. Both branches pass the
 * Profile surface to WalletIdentityIntegration.outboundBinding. The legacy address is always the
 * local owner address, so the binding's init checks apply to either result.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityIntegration
import com.alnemex.android.wallet.identity.WalletIdentityRotationAvailability

object WalletProfileOutboundBindingSelector {
    suspend fun select(
        legacyRoute: WalletAddressRoute,
        configuration: WalletV2FeatureConfiguration,
        communicationRouteResolver: suspend () -> WalletAddressRoute?,
    ): WalletProfileOutboundBinding {
        // With rotation off for this network, communicationRouteResolver is never invoked and null is
        // passed instead.
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, legacyRoute.network)) {
            return WalletProfileOutboundBinding(
                surfaceBinding = WalletIdentityIntegration.outboundBinding(
                    surface = WalletAddressSurface.Profile,
                    legacyRoute = legacyRoute,
                    communicationRoute = null,
                    configuration = configuration,
                ),
                localProfileOwnerAddress = legacyRoute.address,
            )
        }

        // A null from the resolver is passed through unchanged, and outboundBinding receives it as
        // the communication route.
        val selectedCommunicationIdentity = communicationRouteResolver()
        return WalletProfileOutboundBinding(
            surfaceBinding = WalletIdentityIntegration.outboundBinding(
                surface = WalletAddressSurface.Profile,
                legacyRoute = legacyRoute,
                communicationRoute = selectedCommunicationIdentity,
                configuration = configuration,
            ),
            localProfileOwnerAddress = legacyRoute.address,
        )
    }
}
