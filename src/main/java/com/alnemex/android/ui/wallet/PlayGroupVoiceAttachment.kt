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

/**
 * Plays [message] and the voice messages that follow it without a visible non-voice bubble in
 * between; a message outside the timeline plays alone.
 */
internal fun playGroupVoiceAttachment(
    groupVoicePlaylistTimeline: List<VoicePlaylistTimelineEntry>,
    message: GroupMessageEntity,
) {
    val shared = message.toSharedGroupMediaMessage()
    val sequence = VoicePlaylistPolicy.contiguousVoiceMessages(
        groupVoicePlaylistTimeline,
        VoicePlaylistKey(VoicePlaylistScopeKind.Group, shared.conversationId, shared.id)
    )
    if (sequence.isEmpty()) {
        ChatVoicePlaybackBridge.playGroupVoiceAttachment(shared)
    } else {
        ChatVoicePlaybackBridge.playVoiceSequence(sequence, isGroup = true)
    }
}
