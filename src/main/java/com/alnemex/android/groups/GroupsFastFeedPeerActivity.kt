/*
 * Records that a fast message from a peer was shown to the local wallet. The peer activity store
 * keeps it under the visible-inbound signal, with the observed time.
 */
package com.alnemex.android.groups

import android.content.Context
import com.alnemex.android.push.AlneMexPeerActivitySignal
import com.alnemex.android.push.AlneMexPeerActivityStore

internal suspend fun recordVisibleInboundFastMessage(
    context: Context,
    walletAddress: String,
    senderAddress: String,
    observedAtMillis: Long,
) {
    AlneMexPeerActivityStore(context.applicationContext).record(
        localWalletAddress = walletAddress,
        peerAddress = senderAddress,
        timestampMillis = observedAtMillis,
        signal = AlneMexPeerActivitySignal.VisibleInboundFastMessage,
    )
}
