/*
 * Forwards a receipt hint for an already normalized peer and target to the manager.
 */
package com.alnemex.android.push

import android.content.Context

import com.alnemex.android.protocol.AlneMexReadReceiptState

private suspend fun sendReceiptHintCall(
    context: Context,
    normalizedPeer: String,
    normalizedTarget: String,
    state: AlneMexReadReceiptState,
    client: PushRegistrationClient,
): Boolean {
    // Passing applicationContext keeps an Activity or Service context from being held through the
    // suspending send.
    return AlneMexPresencePushManager.sendReceiptHintPeerLocked(
        context = context.applicationContext,
        normalizedPeer = normalizedPeer,
        normalizedTarget = normalizedTarget,
        state = state,
        client = client,
    )
}
