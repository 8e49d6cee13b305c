/*
 * Polls a MediaPlayer every 250 ms and copies its position and duration into the controller's
 * shared playback state. It asks for a listened receipt whenever the receipt policy allows. The
 * same AtomicBoolean goes with every request.
 */
package com.alnemex.android.ui.wallet

import android.media.MediaPlayer

import com.alnemex.android.db.MessageEntity

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

internal class VoicePlaybackMonitor(
    private val controller: ChatAttachmentController,
    private val player: MediaPlayer,
    private val launch: VoicePlaylistCompletion.PlayNext,
    private val key: VoicePlaylistKey,
    private val listenedReceiptSent: AtomicBoolean,
    private val item: VoicePlaylistItem,
    private val message: MessageEntity,
    private val plan: AttachmentInteractionPlan?
) {
    // Polls playback progress while this player and playlist launch are still current.
    suspend fun run() {
        // The identity check ends the loop once the controller holds a different player, even if
        // the generation still matches.
        while (controller.voicePlayer === player && controller.voicePlaylistCoordinator.isCurrent(launch.generation, key)) {
            // MediaPlayer getters can throw in invalid states, such as after release. A failure
            // reads as not playing, so that tick only waits.
            val isPlaying = runCatching { player.isPlaying }.getOrDefault(false)
            if (isPlaying) {
                val currentPosition = runCatching { player.currentPosition }.getOrDefault(0)
                // getDuration returns -1 when the length is unknown. It is clamped so that -1
                // becomes 0.
                val duration = runCatching { player.duration }.getOrDefault(0).coerceAtLeast(0)
                controller.setVoicePlaybackState(
                    controller.getVoicePlaybackState().copy(
                        isPlaying = true,
                        positionMillis = currentPosition,
                        durationMillis = duration
                    )
                )
                val shouldSendListenedReceipt = VoicePlaybackReceiptPolicy.shouldSendListenedReceipt(
                    positionMillis = currentPosition,
                    durationMillis = duration
                )
                if (shouldSendListenedReceipt) {
                    // This runs again on every qualifying tick, each time with the same flag.
                    LaunchVoicePlaylistItemCoroutine.sendListenedReceiptInParallel(
                        sent = listenedReceiptSent,
                        item = item,
                        controller = controller,
                        entity = message,
                        plan = plan
                    )
                }
            }
            // delay suspends rather than blocks, and it throws on cancellation, which ends the
            // loop.
            delay(250)
        }
    }
}
