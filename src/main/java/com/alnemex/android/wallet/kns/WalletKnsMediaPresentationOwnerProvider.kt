package com.alnemex.android.wallet.kns

internal interface WalletKnsMediaPresentationOwnerProvider {
    /**
     * Suspends, so implementations may read storage or the network.
     */
    suspend fun currentCommunicationOwner(): WalletKnsResolvedOwner
}
