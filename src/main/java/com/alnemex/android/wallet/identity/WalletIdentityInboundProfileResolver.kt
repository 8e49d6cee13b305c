/*
 * A functional interface, so a lambda can implement it; resolve maps a legacy peer address and an
 * optional wire owner address on a network to an inbound profile resolution.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

/**
 * Resolver boundary for inbound profile routing.
 */
fun interface WalletIdentityInboundProfileResolver {
    suspend fun resolve(
        legacyPeerAddress: String,
        wireOwnerAddress: String?,
        network: CoreNetwork,
        nowMillis: Long,
    ): InboundWalletIdentityProfileResolution
}
