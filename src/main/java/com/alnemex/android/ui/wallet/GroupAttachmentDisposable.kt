/*
 * Unbinds this scope's group attachment state from the voice playback bridge when the owning
 * effect is disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class GroupAttachmentDisposable(
    private val scopeId: String,
) : DisposableEffectResult {
    override fun dispose() {
        ChatVoicePlaybackBridge.unbindGroupAttachmentState(scopeId = scopeId)
    }
}
