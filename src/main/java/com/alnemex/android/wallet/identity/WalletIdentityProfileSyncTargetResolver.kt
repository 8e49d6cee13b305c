package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

/**
 * Resolver boundary for the identities whose profiles are synced for one stable peer.
 */
fun interface WalletIdentityProfileSyncTargetResolver {
    suspend fun resolve(
        stablePeerAddress: String,
        network: CoreNetwork,
        nowMillis: Long,
    ): List<InboundWalletIdentityProfileResolution>
}
