/*
 * Picks the reveal target address for an operation intent after checking that the intent still
 * matches the caller's owner route.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletAddressRoute

/** Determines the reveal target address for an operation. */
internal object WalletKnsRevealTargetPolicy {
    const val MainnetRevenueAddress =
        "kaspa:qyp4nvaq3pdq7609z09fvdgwtc9c7rg07fuw5zgeee7xpr085de59eseqfcmynn"

    fun resolve(intent: WalletKnsOperationIntent, ownerRoute: WalletAddressRoute): String {
        // The owner route and funding route must both equal the given route, and the network must
        // match it; any mismatch reports SignerStateChanged before the operation is examined.
        if (
            intent.ownerRoute != ownerRoute ||
            intent.fundingRoute != ownerRoute ||
            intent.network != ownerRoute.network
        ) fail(WalletKnsOperationFailure.SignerStateChanged)
        // Profile field updates and domain transfers target the owner's own address, while setting
        // a primary domain is reported as unsupported.
        return when (intent.operation) {
            WalletKnsOperation.ProfileFieldUpdate,
            WalletKnsOperation.DomainTransfer -> ownerRoute.address
            WalletKnsOperation.SetPrimaryDomain ->
                fail(WalletKnsOperationFailure.UnsupportedOperation)
            WalletKnsOperation.DomainInscribe -> {
                // An inscription with a reveal amount of 0 returns to the owner; a nonzero amount
                // such as 1 sompi targets the fixed mainnet address and is unsupported on any
                // other network.
                if (intent.revealSompi == 0L) ownerRoute.address
                else {
                    if (intent.network != CoreNetwork.Mainnet)
                        fail(WalletKnsOperationFailure.UnsupportedOperation)
                    MainnetRevenueAddress
                }
            }
        }
    }
}
