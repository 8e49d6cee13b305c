package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityIntegration
import com.alnemex.android.wallet.identity.WalletIdentityRotationAvailability

object WalletProfileOutboundBindingSelector {
    /**
     * Both branches keep the legacy address as the local owner. Only the communication identity
     * passed on differs.
     */
    suspend fun select(
        legacyRoute: WalletAddressRoute,
        configuration: WalletV2FeatureConfiguration,
        communicationBinding: suspend () -> WalletAddressRoute,
    ): WalletProfileOutboundBinding {
        // With rotation off for this network, communicationBinding is never invoked and null is
        // passed instead.
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, legacyRoute.network)) {
            return WalletProfileOutboundBinding(
                surfaceBinding = WalletIdentityIntegration.outboundBinding(
                    surface = WalletAddressSurface.Profile,
                    legacyRoute = legacyRoute,
                    communicationIdentity = null,
                    configuration = configuration,
                ),
                localProfileOwnerAddress = legacyRoute.address,
            )
        }

        // Runs at most once, only when rotation is enabled. Anything it throws propagates out of
        // select.
        val selectedCommunicationIdentity = communicationBinding()
        return WalletProfileOutboundBinding(
            surfaceBinding = WalletIdentityIntegration.outboundBinding(
                surface = WalletAddressSurface.Profile,
                legacyRoute = legacyRoute,
                communicationIdentity = selectedCommunicationIdentity,
                configuration = configuration,
            ),
            localProfileOwnerAddress = legacyRoute.address,
        )
    }
}
