/*
 * Records one routing result: the surface, the requested and effective context, the source, and
 * the resolved address, key, network and derivation numbers.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

data class WalletAddressRoute(
    val surface: WalletAddressSurface,
    val requestedContext: WalletAddressContext,
    val effectiveContext: WalletAddressContext,
    val source: WalletAddressRouteSource,
    val address: String,
    val publicKeyHex: String,
    val network: CoreNetwork,
    val account: Int,
    val chain: Int,
    val index: Int
)
