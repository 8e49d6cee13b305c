/*
 * Starts sequential playback of voice messages from the head of a message list, or toggles
 * playback if that head is already loaded. It takes the leading run of audio messages and trims it
 * to items sharing the first item's scope. It then clears the old playlist, writes fresh state
 * that keeps speed and output settings, and launches the coordinator's first item.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayloadKind

internal suspend fun ChatAttachmentController.playVoiceSequenceFor(
    messages: List<MessageEntity>,
    isGroup: Boolean
) {
    // Collect the leading run of audio messages.
    val contiguousAudioMessages = buildList {
        for (message in messages) {
            // A missing payload or any non-audio kind ends the run. For example, audio, audio,
            // image, audio yields two items.
            val payload = sqlAttachmentPayload(message, isGroup) ?: break
            if (payload.kind != AlneMexChatPayloadKind.Audio) break
            add(VoicePlaylistItem(message, isGroup))
        }
    }
    // An empty run, such as a non-audio first message, exits without touching playback.
    val firstSequenceItem = contiguousAudioMessages.firstOrNull()
        ?: return
    val sequence = buildList {
        for (item in contiguousAudioMessages) {
            // Stops at the first scope change, so the sequence never mixes scopes.
            if (
                item.key.scopeKind != firstSequenceItem.key.scopeKind ||
                item.key.scopeId != firstSequenceItem.key.scopeId
            ) {
                break
            }
            add(item)
        }
    }
    val state = getVoicePlaybackState()
    // A repeat tap toggles only when coordinator, state and a live player all match this item.
    if (
        voicePlaylistCoordinator.currentKey == firstSequenceItem.key &&
        state.messageId == firstSequenceItem.key.messageId &&
        state.conversationId == firstSequenceItem.key.scopeId &&
        voicePlayer != null
    ) {
        toggleCurrentVoicePlayback()
        return
    }

    invalidateVoicePlaylist(resetState = false)
    val currentState = getVoicePlaybackState()
    setVoicePlaybackState(
        VoicePlaybackState(
            messageId = firstSequenceItem.key.messageId,
            conversationId = firstSequenceItem.key.scopeId,
            isPlaying = false,
            playbackSpeed = currentState.playbackSpeed,
            audioOutput = currentState.audioOutput,
            isAudioOutputManual = currentState.isAudioOutputManual
        )
    )
    // If start returns null, nothing is launched.
    voicePlaylistCoordinator.start(sequence)?.let { item ->
        launchVoicePlaylistItem(item)
    }
}
