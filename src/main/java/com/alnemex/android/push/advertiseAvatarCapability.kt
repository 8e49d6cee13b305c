/*
 * Sends a modern presence acknowledgement to a peer, then tries to advertise Avatar V2 capability
 * to the same peer.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log

import com.alnemex.android.profile.ProfileAvatarV2Coordinator

import java.util.concurrent.CancellationException

private suspend fun advertiseAvatarCapability(appContext: Context, target: String) {
    AlneMexPresencePushManager.sendModernAck(appContext, target)
    // A failure in the capability step is logged and swallowed, but cancellation is rethrown so
    // the coroutine still stops.
    runCatching {
        ProfileAvatarV2Coordinator(appContext).sendCapabilityAckForExistingActivity(peerAddress = target)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        Log.w("AlneMexPushProcessor", "Avatar V2 capability advertisement failed", error)
    }
}
