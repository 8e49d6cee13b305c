/*
 * Wraps a listened-receipt send as a no-argument function that a playback callback can call. Each
 * call forwards the same shared AtomicBoolean, item, message and plan to
 * sendListenedReceiptInParallel.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

import com.alnemex.android.ui.wallet.LaunchVoicePlaylistItemCoroutine.Companion.sendListenedReceiptInParallel
import java.util.concurrent.atomic.AtomicBoolean

private class ListenedReceiptCallback(
    private val listenedReceiptSent: AtomicBoolean,
    private val item: VoicePlaylistItem,
    private val controller: ChatAttachmentController,
    private val message: MessageEntity,
    private val plan: AttachmentInteractionPlan?
) : () -> Unit {
    override fun invoke() {
        sendListenedReceiptInParallel(listenedReceiptSent, item, controller, message, plan)
    }
}
