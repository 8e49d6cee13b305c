/*
 * Turns a MediaPlayer error into a playlist failure, but only while this launch generation and key
 * are still current, so errors from stale players leave newer playback alone.
 */
package com.alnemex.android.ui.wallet

internal class PlaybackErrorReporter(
    private val controller: ChatAttachmentController,
    private val launch: VoicePlaylistCompletion.PlayNext,
    private val key: VoicePlaylistKey,
    private val item: VoicePlaylistItem,
    private val what: Int,
    private val extra: Int
) {
    suspend operator fun invoke() {
        val isCurrent = controller.voicePlaylistCoordinator.isCurrent(launch.generation, key)
        if (isCurrent) controller.failVoicePlaylist(item, IllegalStateException("media_player_error:$what:$extra"))
    }
}
