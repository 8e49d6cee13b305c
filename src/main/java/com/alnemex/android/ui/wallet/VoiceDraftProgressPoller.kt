/*
 * Polls a MediaPlayer every 250 ms while it stays the current voice player. On each pass while it
 * is playing, it copies the player's position and duration into playback state.
 */
package com.alnemex.android.ui.wallet

import android.media.MediaPlayer

import kotlinx.coroutines.delay

private suspend fun ChatAttachmentController.pollVoiceDraftProgress(player: MediaPlayer, durationMillis: Int) {
    while (voicePlayer === player) {
        // A player that throws here counts as not playing, so state stays unchanged.
        val playing = runCatching { player.isPlaying }.getOrDefault(false)
        if (playing) {
            val current = getVoicePlaybackState()
            setVoicePlaybackState(
                current.copy(
                    isPlaying = true,
                    positionMillis = runCatching { player.currentPosition }.getOrDefault(0),
                    durationMillis = runCatching { player.duration }.getOrDefault(durationMillis).coerceAtLeast(0)
                )
            )
        }
        // The loop ends on the first check after another player replaces this one.
        delay(250)
    }
}
