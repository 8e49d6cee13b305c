package com.alnemex.android.push

import android.content.Context

// Hands the ack to the post-commit sink when present, otherwise sends it right away.
internal suspend fun deferOrRunPresenceAck(
    sink: AlneMexPushPostCommitEffectSink?,
    appContext: Context?,
    peerAddress: String,
) {
    // Captures the context and peer, so a deferred ack still goes to this peer.
    val followUp: suspend () -> Unit = {
        sendPresenceAckFollowUp(appContext, peerAddress)
    }
    if (sink != null) {
        sink.defer(followUp)
    } else {
        followUp()
    }
}
