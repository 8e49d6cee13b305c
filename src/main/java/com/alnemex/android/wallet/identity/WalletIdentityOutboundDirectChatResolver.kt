/*
 * Suspending single-method interface resolving an outbound direct chat for a legacy peer address.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

fun interface WalletIdentityOutboundDirectChatResolver {
    suspend fun resolve(
        legacyPeerAddress: String,
        network: CoreNetwork,
    ): OutboundWalletIdentityDirectChatResolution
}
