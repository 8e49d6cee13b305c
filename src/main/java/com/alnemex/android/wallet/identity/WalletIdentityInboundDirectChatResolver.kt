package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

/**
 * Resolver boundary for inbound direct-chat delivery, implemented by the
 * shared [WalletIdentityDirectChatRuntime].
 */
fun interface WalletIdentityInboundDirectChatResolver {
    /**
     * wireSenderAddress may be null. The caller supplies nowMillis rather than it being read here.
     */
    suspend fun resolve(
        legacyPeerAddress: String,
        wireSenderAddress: String?,
        network: CoreNetwork,
        nowMillis: Long,
    ): InboundWalletIdentityDirectChatResolution
}
