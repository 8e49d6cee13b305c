/*
 * Identifies one message within a direct or group conversation for playback.
 */
package com.alnemex.android.ui.wallet

data class VoicePlaylistKey(
    val scopeKind: VoicePlaylistScopeKind,
    val scopeId: String,
    val messageId: Long
)
