package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity

/**
 * Binds the playlist timeline given at construction to every playback call.
 */
private class PlayGroupVoiceAttachment(
    private val groupVoicePlaylistTimeline: List<VoicePlaylistTimelineEntry>
) : (GroupMessageEntity) -> Unit {
    override fun invoke(message: GroupMessageEntity) {
        playGroupVoiceAttachment(groupVoicePlaylistTimeline, message)
    }
}
