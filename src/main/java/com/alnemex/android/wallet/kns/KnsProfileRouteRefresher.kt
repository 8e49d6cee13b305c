/*
 * Refreshes a wallet route by asking KnsProfileClient to fetch the route's address on the route's
 * network; nothing from the fetch is kept.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileClient
import com.alnemex.android.wallet.WalletAddressRoute

class KnsProfileRouteRefresher(
    private val client: KnsProfileClient,
) : WalletKnsRouteRefresher {
    override suspend fun refresh(route: WalletAddressRoute) {
        client.fetch(route.address, route.network)
    }
}
