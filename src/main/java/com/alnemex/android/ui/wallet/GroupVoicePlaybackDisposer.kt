/*
 * Cleanup for a group voice scope: unbinds its listened-receipt hook, then requests a stop of
 * group playback for this scope id.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class GroupVoicePlaybackDisposer(
    private val scopeId: String
) : DisposableEffectResult {
    override fun dispose() {
        ChatVoicePlaybackBridge.unbindGroupListenedReceipt(scopeId)
        ChatVoicePlaybackBridge.stopVoicePlaybackIfScope(VoicePlaylistScopeKind.Group, scopeId)
    }
}
