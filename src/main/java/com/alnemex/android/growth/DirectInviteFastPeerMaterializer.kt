/*
 * Single-method contract that materializes a peer for a local wallet under an expected guard
 * handle and reports success as a Boolean.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal fun interface DirectInviteFastPeerMaterializer {
    suspend fun materialize(
        expectedHandle: ActiveWalletGuardHandle,
        localWallet: String,
        peerWallet: String,
        peerDisplayName: String,
        nowMillis: Long,
        completion: DirectInviteFastLocalCompletion,
    ): Boolean
}
