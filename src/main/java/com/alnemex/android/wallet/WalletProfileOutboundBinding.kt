/*
 * Pairs a profile-surface outbound identity binding with the local owner's address, and
 * construction fails with StateConflict unless the pair is consistent. route is read from the
 * wrapped binding on every access.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.OutboundWalletIdentitySurfaceBinding
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationException
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationFailure
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode

class WalletProfileOutboundBinding(
    val surfaceBinding: OutboundWalletIdentitySurfaceBinding,
    val localProfileOwnerAddress: String,
) {
    val route: WalletAddressRoute
        get() = surfaceBinding.route

    init {
        if (!isValidProfileBinding()) {
            throw WalletIdentityIntegrationException(
                WalletIdentityIntegrationFailure.StateConflict,
            )
        }
    }

    /**
     * The owner address must already be trimmed, US-lowercased and non-blank, so "Abc" or " abc"
     * fail. Outside CommunicationIdentity mode, the route address must equal the owner address
     * exactly.
     */
    private fun isValidProfileBinding(): Boolean =
        surfaceBinding.surface == WalletAddressSurface.Profile &&
            route.surface == WalletAddressSurface.Profile &&
            localProfileOwnerAddress == localProfileOwnerAddress.trim().lowercase(java.util.Locale.US) &&
            localProfileOwnerAddress.isNotBlank() &&
            (
                surfaceBinding.mode == WalletIdentitySurfaceBindingMode.CommunicationIdentity ||
                    route.address == localProfileOwnerAddress
                )
}
