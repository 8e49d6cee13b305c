/*
 * Suspending single-method hook called with a route to refresh; as a fun interface it can be a
 * lambda.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

fun interface WalletKnsRouteRefresher {
    suspend fun refresh(route: WalletAddressRoute)
}
