/*
 * Sends the modern presence ack to the peer; a null appContext throws.
 */
package com.alnemex.android.push

import android.content.Context

internal suspend fun sendPresenceAckFollowUp(
    appContext: Context?,
    peerAddress: String,
) {
    AlneMexPresencePushManager.sendModernAck(appContext!!, peerAddress)
}
