/*
 * Releases a voice-draft MediaPlayer, then resets playback, route monitoring and audio routing
 * only if it is still the current player.
 */
package com.alnemex.android.ui.wallet

import android.media.MediaPlayer

private fun ChatAttachmentController.releaseVoiceDraftPlayer(player: MediaPlayer) {
    // Release failures are ignored so the cleanup below still runs.
    runCatching { player.release() }
    // Identity check keeps a stale player from resetting a newer one's state.
    if (voicePlayer === player) {
        voicePlayer = null
        isVoiceDraftPlayer = false
        // Leave the progress at the end of the clip.
        setVoicePlaybackState(getVoicePlaybackState().copy(isPlaying = false, positionMillis = getVoicePlaybackState().durationMillis))
        stopVoiceRouteMonitoring()
        restoreAudioRoute()
    }
}
