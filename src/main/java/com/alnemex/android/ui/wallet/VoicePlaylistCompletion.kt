/*
 * Results of a finished clip: play the next item under a generation, stop, or drop a stale event.
 */
package com.alnemex.android.ui.wallet

sealed interface VoicePlaylistCompletion {
    data class PlayNext(
        val generation: Long,
        val item: VoicePlaylistItem
    ) : VoicePlaylistCompletion

    data object Finished : VoicePlaylistCompletion

    data object Ignored : VoicePlaylistCompletion
}
