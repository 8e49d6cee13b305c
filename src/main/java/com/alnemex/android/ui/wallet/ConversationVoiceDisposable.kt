/*
 * On dispose, stops voice playback only if it belongs to the Direct scope for this conversation's
 * id.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class ConversationVoiceDisposable(
    private val state: ConversationDetailState
) : DisposableEffectResult {
    override fun dispose() {
        ChatVoicePlaybackBridge.stopVoicePlaybackIfScope(
            VoicePlaylistScopeKind.Direct,
            state.conversation.id
        )
    }
}
