package com.alnemex.android.groups

import android.content.Context
import com.alnemex.android.push.AlneMexPeerActivitySignal
import com.alnemex.android.push.AlneMexPeerActivityStore

internal suspend fun recordVisibleInboundFastMessage(
    context: Context,
    groupId: String,
    senderAddress: String,
    observedAtMillis: Long,
) {
    AlneMexPeerActivityStore(context.applicationContext).record(
        groupId = groupId,
        peerAddress = senderAddress,
        observedAtMillis = observedAtMillis,
        signal = AlneMexPeerActivitySignal.VisibleInboundFastMessage,
    )
}
