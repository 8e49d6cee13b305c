/*
 * Thin wrappers that classify a route by passing it to the route's own strict legacy and
 * communication identity checks.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

internal object WalletKnsRouteValidator {
    fun isLegacy(route: WalletAddressRoute): Boolean = route.isStrictKnsLegacyRoute()
    fun isCommunication(route: WalletAddressRoute): Boolean =
        route.isStrictKnsCommunicationIdentityRoute()
}
