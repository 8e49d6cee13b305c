/*
 * Keeps attachment bubble state per message id plus one voice playback state; each with method
 * returns this same instance when nothing would change, otherwise a copy.
 */
package com.alnemex.android.ui.wallet

data class ChatAttachmentUiState(
    val bubbleStates: Map<Long, AttachmentBubbleState> = emptyMap(),
    val voicePlaybackState: VoicePlaybackState = VoicePlaybackState(),
) {
    fun bubbleState(messageId: Long): AttachmentBubbleState? =
        bubbleStates[messageId]

    fun withBubbleState(messageId: Long, state: AttachmentBubbleState): ChatAttachmentUiState =
        if (bubbleStates[messageId] == state) {
            this
        } else {
            copy(bubbleStates = bubbleStates + (messageId to state))
        }

    fun withBubbleStates(states: Map<Long, AttachmentBubbleState>): ChatAttachmentUiState {
        if (states.isEmpty()) return this
        // One differing entry is enough to copy, and incoming entries then replace stored ones per
        // id: {1: A, 2: B} plus {2: C} gives {1: A, 2: C}.
        val changed = states.any { (messageId, state) -> bubbleStates[messageId] != state }
        return if (changed) copy(bubbleStates = bubbleStates + states) else this
    }

    fun withVoicePlaybackState(state: VoicePlaybackState): ChatAttachmentUiState =
        if (voicePlaybackState == state) this else copy(voicePlaybackState = state)
}
