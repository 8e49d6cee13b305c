/*
 * One message on the playlist timeline, with its visibility, voice flag and sort tie-breaker,
 * keyed the same way as in timeline.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

data class VoicePlaylistTimelineEntry(
    val message: MessageEntity,
    val isVisibleBubble: Boolean,
    val scopeKind: VoicePlaylistScopeKind,
    val isVoiceBubble: Boolean,
    val chronologicalTieBreaker: Long = message.id
) {
    val key: VoicePlaylistKey
        get() = VoicePlaylistKey(scopeKind, message.conversationId, message.id)
}
