/*
 * Builds a MediaPlayer for one voice file with speech and voice-communication attributes, prepared
 * and at full volume, so the caller gets a player ready to start.
 */
package com.alnemex.android.ui.wallet

import android.media.AudioAttributes
import android.media.MediaPlayer

import java.io.File

private class PlaylistPlayerFactory(
    private val file: File
) {
    suspend operator fun invoke(): MediaPlayer {
        return MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            setDataSource(file.absolutePath)
            // This prepare call blocks until the file is loaded and throws if it cannot be played.
            prepare()
            setVolume(1f, 1f)
        }
    }
}
