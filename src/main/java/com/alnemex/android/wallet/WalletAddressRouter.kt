/*
 * Resolves every surface to the stored wallet's single address. Each route reports the Legacy
 * context and the compatibility source whatever context was requested, with account, chain and
 * index all zero.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.data.StoredWallet

class WalletAddressRouter(private val wallet: StoredWallet) {
    fun route(
        surface: WalletAddressSurface,
        requestedContext: WalletAddressContext = surface.targetContext
    ): WalletAddressRoute {
        return WalletAddressRoute(
            surface = surface,
            requestedContext = requestedContext,
            effectiveContext = WalletAddressContext.Legacy,
            source = WalletAddressRouteSource.CompatibilityLegacy,
            address = wallet.address,
            publicKeyHex = wallet.publicKeyHex,
            network = if (wallet.network == CoreNetwork.Testnet.wireName) CoreNetwork.Testnet else CoreNetwork.Mainnet,
            account = 0,
            chain = 0,
            index = 0
        )
    }
}
