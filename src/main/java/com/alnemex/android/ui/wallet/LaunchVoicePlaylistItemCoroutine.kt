/*
 * Starts playback of one voice playlist item and hands the running player to the shared
 * ChatAttachmentController. It resolves the audio attachment, caches the file, builds a prepared
 * MediaPlayer on the IO dispatcher, then swaps it into the controller's player, route and playback
 * state before starting it and launching a progress monitor. After each suspension it checks the
 * coordinator's generation and key, so a superseded item stops quietly instead of reporting
 * failure. The completion listener and the monitor share one flag, so the listened receipt goes
 * out at most once per item.
 */
package com.alnemex.android.ui.wallet

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("CognitiveComplexMethod")
internal class LaunchVoicePlaylistItemCoroutine(
    private val next: VoicePlaylistCompletion.PlayNext,
    private val controller: ChatAttachmentController,
) {
    @Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod", "LongMethod", "ReturnCount")
    suspend operator fun CoroutineScope.invoke() {
        val item = next.item
        val entity = item.message
        val key = item.key
        // Declared outside the try so both catch blocks can release a player that was built before
        // the failure.
        var player: MediaPlayer? = null
        try {
            val descriptor =
                controller.sqlAttachmentAction(entity, item.isGroup)
                    ?: error("Typed SQL attachment presentation is unavailable.")
            val payload = descriptor.payload
            check(payload.kind == AlneMexChatPayloadKind.Audio)
            val file =
                controller.resolveExplicitChatAttachmentToCache(
                    action = descriptor,
                    isStillRelevant = {
                        controller.voicePlaylistCoordinator.isCurrent(
                            next.generation,
                            key,
                        )
                    },
                    onStateChanged = {
                        controller.publishGroupAttachmentState(
                            item,
                            it,
                        )
                    },
                )
            if (item.isGroup) {
                controller.groupPersistentStateStore
                    .persistLocal(
                        groupId =
                            key.scopeId
                                .removePrefix("group:"),
                        messageId = item.attachmentStateMessageId,
                        localPath = file.absolutePath,
                    )
            }
            // The download suspended, so cancellation and staleness are both rechecked; a stale
            // item returns without calling failVoicePlaylist.
            currentCoroutineContext().ensureActive()
            if (!controller.voicePlaylistCoordinator.isCurrent(
                    next.generation,
                    key,
                )
            ) {
                return
            }
            val plan =
                if (item.isGroup) {
                    null
                } else {
                    // Only direct messages get a plan; for groups it stays null and the receipt
                    // goes through the bridge instead.
                    AttachmentInteractionPolicy.plan(payload, entity.id, controller.getVoicePlaybackState())
                }
            // Shared by the completion listener and the progress monitor; its first compareAndSet
            // wins.
            val listenReceiptSent = AtomicBoolean(false)
            // prepare() blocks, so the player is built off the caller's thread.
            val createdPlayer = withContext(Dispatchers.IO) { file.createPlayer() }
            player = createdPlayer
            currentCoroutineContext().ensureActive()
            if (!controller.voicePlaylistCoordinator.isCurrent(
                    next.generation,
                    key,
                )
            ) {
                // Stale after preparation: only the new player is released, and the controller's
                // current player is left alone.
                runCatching { createdPlayer.release() }
                return
            }
            // The previous player is released before the controller's reference is replaced.
            runCatching { controller.voicePlayer?.release() }
            controller.applyPlaybackSpeed(createdPlayer, controller.getVoicePlaybackState().playbackSpeed)
            controller.manualVoiceOutput = false
            controller.rememberAudioRoute()
            controller.applyVoiceAudioOutput(VoiceAudioOutput.Speaker, manual = false)
            controller.startVoiceRouteMonitoring()
            controller.isVoiceDraftPlayer = false
            controller.voicePlayer = createdPlayer
            controller.setVoicePlaybackState(
                VoicePlaybackState(
                    messageId = entity.id,
                    conversationId = entity.conversationId,
                    isPlaying = true,
                    positionMillis = 0,
                    durationMillis = createdPlayer.duration.coerceAtLeast(0),
                    playbackSpeed = controller.getVoicePlaybackState().playbackSpeed,
                    audioOutput = controller.getVoicePlaybackState().audioOutput,
                    isAudioOutputManual = controller.manualVoiceOutput,
                ),
            )
            createdPlayer.setOnCompletionListener {
                controller.handleVoiceNaturalCompletion(
                    generation = next.generation,
                    item = item,
                    player = createdPlayer,
                ) {
                    sendListenedReceiptInParallel(
                        listenReceiptSent,
                        item,
                        controller,
                        entity,
                        plan,
                    )
                }
            }
            // Errors from a player the controller no longer holds are ignored; returning true
            // marks the error handled, so MediaPlayer does not also fire the completion listener.
            createdPlayer.setOnErrorListener { source, what, extra ->
                if (controller.voicePlayer === source) {
                    controller.scope.launch {
                        PlaybackErrorReporter(controller, next, key, item, what, extra)()
                    }
                }
                true
            }
            // The controller already points at this player, so a refused markPlaying must clear
            // that reference as well as release it.
            if (!controller.voicePlaylistCoordinator.markPlaying(next.generation, key)) {
                runCatching { createdPlayer.release() }
                if (controller.voicePlayer === createdPlayer) {
                    controller.voicePlayer = null
                }
                return
            }
            createdPlayer.start()
            // Stops the monitor of any earlier item before the new one starts tracking this
            // player.
            controller.voiceProgressJob?.cancel()
            controller.voiceProgressJob =
                controller.scope.launch {
                    VoicePlaybackMonitor(controller, createdPlayer, next, key, listenReceiptSent, item, entity, plan).run()
                }
        } catch (cause: CancellationException) {
            player?.let {
                // Once the controller owns the player, a cancelled launch leaves it in place.
                if (controller.voicePlayer !== it) {
                    runCatching { it.release() }
                }
            }
            throw cause
        } catch (cause: Throwable) {
            player?.let { runCatching { it.release() } }
            // A failure on an item that is no longer current is dropped after the player is
            // released.
            if (controller.voicePlaylistCoordinator.isCurrent(next.generation, key)) {
                controller.failVoicePlaylist(item, cause)
            }
        }
    }

    internal companion object {
        fun sendListenedReceiptInParallel(
            sent: AtomicBoolean,
            item: VoicePlaylistItem,
            controller: ChatAttachmentController,
            entity: MessageEntity,
            plan: AttachmentInteractionPlan?,
        ) {
            // Only the first caller for a given flag gets past this line; later calls return at
            // once.
            if (!sent.compareAndSet(false, true)) return
            if (item.isGroup) {
                // The group receipt is published directly from the calling thread.
                ChatVoicePlaybackBridge.publishGroupListenedReceipt(
                    scopeId = item.key.scopeId,
                    messageId = item.attachmentStateMessageId,
                )
                return
            }
            // A direct receipt may suspend, so it runs on the controller's scope and does not
            // block the listener or monitor.
            controller.scope.launch {
                sendListenedReceipt(controller, entity, plan)
            }
        }
    }
}

/** Opens a prepared player for a cached voice file, routed as speech. */
private fun File.createPlayer(): MediaPlayer = MediaPlayer().apply {
    setAudioAttributes(
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    )
    // The player was already created, so a failed setDataSource or prepare releases it before
    // rethrowing.
    try {
        setDataSource(absolutePath)
        prepare()
    } catch (cause: Throwable) {
        runCatching { release() }
        throw cause
    }
    setVolume(1f, 1f)
}

/** A direct voice note counts as consumed once listened to, so the plan's consumed receipt goes out. */
private suspend fun sendListenedReceipt(
    controller: ChatAttachmentController,
    entity: MessageEntity,
    plan: AttachmentInteractionPlan?,
) {
    // A failed send is swallowed; with no plan, a null action is passed.
    runCatching { controller.sendAttachmentReceipt(entity, plan?.consumedAction) }
}
