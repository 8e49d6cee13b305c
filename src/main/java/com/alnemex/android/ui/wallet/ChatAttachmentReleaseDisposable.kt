/*
 * Releases the chat attachment controller when the Compose effect that created this result is
 * disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

class ChatAttachmentReleaseDisposable(
    private val chatAttachmentController: ChatAttachmentController
) : DisposableEffectResult {
    override fun dispose() {
        chatAttachmentController.release()
    }
}
