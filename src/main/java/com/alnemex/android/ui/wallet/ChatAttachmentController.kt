/*
 * Coordinates chat attachment opening and voice-note playback for one chat screen. Attachment
 * actions first check that the displayed message still matches its typed SQL presentation row.
 * They then resolve the file through a local path, the relay cache, a download or inline
 * materialization, hand it to an external viewer, and send received and consumed receipts around
 * that. Voice playback drives one MediaPlayer held in voicePlayer; VoicePlaylistCoordinator gates
 * pause, resume and completion by generation and key, and the stop paths tear down the progress
 * job, the proximity listener and the audio route. rememberAudioRoute snapshots the AudioManager
 * route once and restoreAudioRoute puts it back, so the two must stay paired. UI state leaves the
 * controller only through the injected getter and setter lambdas.
 */
package com.alnemex.android.ui.wallet

import kotlin.jvm.internal.Ref
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import androidx.room.withTransaction
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.chat.RelayDownloadProgressEvent
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.TimelineFullContentMaterializer
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.db.TimelinePresentationThumbnailMaterializer
import com.alnemex.android.db.canPublishSettledMaterialization
import com.alnemex.android.db.toParsedChatPayload
import com.alnemex.android.fast.FastMessageDirection
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.fast.FastPushOutboundPolicy
import com.alnemex.android.fast.FastReceiptLocalStore
import com.alnemex.android.fast.FastReceiptRetryOutbox
import com.alnemex.android.fast.FastReceiptUseCase
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.protocol.AlneMexReadReceiptTrigger
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/**
 * The constructor lambdas are the only link to UI state: per-message attachment bubble states, one
 * shared VoicePlaybackState, runChatAction for user actions whose thrown errors it handles, and
 * sendReadReceipt for receipts that do not go through the fast path. The default
 * setAttachmentStates falls back to one setAttachmentState call per map entry. Construction binds
 * this instance to ChatVoicePlaybackBridge in init, so every controller must later call release to
 * unbind it.
 */
class ChatAttachmentController(
    internal val context: Context,
    internal val scope: CoroutineScope,
    internal val getAttachmentState: (Long) -> AttachmentBubbleState?,
    private val setAttachmentState: (Long, AttachmentBubbleState) -> Unit,
    private val setAttachmentStates: (Map<Long, AttachmentBubbleState>) -> Unit = { states ->
        states.forEach { setAttachmentState(it.key, it.value) }
    },
    internal val getVoicePlaybackState: () -> VoicePlaybackState,
    internal val setVoicePlaybackState: (VoicePlaybackState) -> Unit,
    private val runChatAction: (suspend () -> Unit) -> Unit,
    private val sendReadReceipt: suspend (
        MessageEntity,
        AlneMexReadReceiptState,
        AlneMexReadReceiptTrigger
    ) -> Unit,
    internal val mediaClient: AlneMexRelayMediaClient = AlneMexRelayMediaClient(),
) {
    // The materializers below and every DAO read in this class use this same database instance, so
    // transactions and revision checks see the same rows.
    private val localDatabase = AlneMexDatabaseProvider.get(context.applicationContext)
    private val timelineThumbnailMaterializer =
        TimelinePresentationThumbnailMaterializer(localDatabase)
    private val timelineFullContentMaterializer =
        TimelineFullContentMaterializer(context.applicationContext, localDatabase)

    internal val groupPersistentStateStore = GroupAttachmentPersistentStateStore(localDatabase)
    internal val voicePlaylistCoordinator = VoicePlaylistCoordinator()

    // At most one playlist-item launch is pending at a time. launchVoicePlaylistItem cancels the
    // previous job before storing a new one, and invalidateVoicePlaylist cancels it and clears it.
    private var voiceResolveJob: Job? = null

    // The single active player. Completion handling compares identity against this field so that
    // callbacks from a player that was already replaced or released are ignored.
    internal var voicePlayer: MediaPlayer? = null

    internal var voiceProgressJob: Job? = null

    // True while voicePlayer plays the unsent draft, whose playback state uses messageId
    // Long.MIN_VALUE. The draft progress loop keeps polling only while this flag stays true.
    internal var isVoiceDraftPlayer = false

    // Set once the user picks an output explicitly. While it is true the proximity listener leaves
    // the route alone. restoreAudioRoute is the only place that clears it back to false.
    internal var manualVoiceOutput = false

    private var proximityRouteJob: Job? = null

    internal var lastProximityIsNear = false

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // A null value means no route snapshot exists yet. rememberAudioRoute uses it as its guard, so
    // only the first call of a playback records the route from before playback started.
    private var previousAudioMode: Int? = null

    private var previousSpeakerphoneOn: Boolean? = null

    private var previousCommunicationDevice: AudioDeviceInfo? = null

    // Kept apart from previousCommunicationDevice because that device may be null when nothing was
    // set. In that case restoreAudioRoute must still act, by clearing the communication device.
    private var hasPreviousCommunicationDeviceSnapshot = false

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    // Non-null exactly while a listener is registered. startVoiceRouteMonitoring checks it to
    // avoid registering twice, and stopVoiceRouteMonitoring unregisters it and sets it back to
    // null.
    private var proximityListener: SensorEventListener? = null

    init {
        ChatVoicePlaybackBridge.bind(this)
    }

    // Tears down playback without publishing an empty VoicePlaybackState, then unbinds from the
    // bridge that init bound to.
    fun release() {
        invalidateVoicePlaylist(resetState = false)
        ChatVoicePlaybackBridge.unbind(this)
    }

    fun stopVoicePlayback() {
        invalidateVoicePlaylist(resetState = true)
    }

    // Stops only when the active playlist belongs to exactly this scope kind and id. A request for
    // some other scope leaves the current playback running.
    fun stopVoicePlaybackIfScope(scopeKind: VoicePlaylistScopeKind, scopeId: String) {
        val current = voicePlaylistCoordinator.currentKey
        if (current?.scopeKind == scopeKind && current.scopeId == scopeId) {
            stopVoicePlayback()
        }
    }

    fun toggleCurrentVoicePlayback() {
        val player = voicePlayer ?: return
        // Reading isPlaying can throw IllegalStateException on a player in an error or released
        // state. That case counts as not playing, so the toggle takes the resume path.
        val isPlaying = runCatching { player.isPlaying }.getOrDefault(false)
        if (isPlaying) pauseCurrentVoicePlayback() else resumeCurrentVoicePlayback()
    }

    private fun pauseCurrentVoicePlayback() {
        val player = voicePlayer ?: return
        val state = getVoicePlaybackState()
        // Position and duration fall back to the last published state if the player cannot report
        // them. The duration is clamped at 0 because MediaPlayer reports -1 when it does not know
        // the duration.
        val position =
            runCatching { player.currentPosition }.getOrDefault(state.positionMillis)
        val duration =
            runCatching { player.duration }.getOrDefault(state.durationMillis).coerceAtLeast(0)
        // The coordinator and the UI state change only if pause() itself succeeded, so a failed
        // pause leaves both showing playback.
        runCatching { player.pause() }.onSuccess {
            voicePlaylistCoordinator.currentKey?.let(voicePlaylistCoordinator::pause)
            setVoicePlaybackState(
                state.copy(
                    isPlaying = false,
                    positionMillis = position,
                    durationMillis = duration
                )
            )
        }
    }

    private fun resumeCurrentVoicePlayback() {
        val player = voicePlayer ?: return
        val state = getVoicePlaybackState()
        // The speed from the state is applied again before start so that the player matches what
        // the UI shows.
        applyPlaybackSpeed(player, state.playbackSpeed)
        val activeKey = voicePlaylistCoordinator.currentKey
        // The coordinator can refuse to resume the active key; the player is then left untouched.
        // A failed start tears down the whole playlist and resets the state.
        if (activeKey != null && !voicePlaylistCoordinator.resume(activeKey)) return
        runCatching { player.start() }.onSuccess {
            setVoicePlaybackState(state.copy(isPlaying = true))
        }.onFailure { invalidateVoicePlaylist(resetState = true) }
    }

    // With no player, only the stored speed advances, ready for the next playback. With a player,
    // the new speed is applied live and then stored. Both branches get the next value from
    // VoicePlaybackSpeedPolicy.next.
    fun cycleVoicePlaybackSpeed() {
        val player = voicePlayer
        if (player == null) {
            val nextSpeed =
                VoicePlaybackSpeedPolicy.next(getVoicePlaybackState().playbackSpeed)
            setVoicePlaybackState(getVoicePlaybackState().copy(playbackSpeed = nextSpeed))
            return
        }
        val nextSpeed = VoicePlaybackSpeedPolicy.next(getVoicePlaybackState().playbackSpeed)
        applyPlaybackSpeed(player, nextSpeed)
        setVoicePlaybackState(getVoicePlaybackState().copy(playbackSpeed = nextSpeed))
    }

    // With no player this only records the flipped output in state and marks it manual;
    // AudioManager is not touched. With a player, applyVoiceAudioOutput may decline to route, and
    // then the state keeps its old output.
    fun toggleVoiceAudioOutput() {
        if (voicePlayer == null) {
            val nextOutput =
                if (getVoicePlaybackState().audioOutput == VoiceAudioOutput.Speaker) {
                    VoiceAudioOutput.Earpiece
                } else {
                    VoiceAudioOutput.Speaker
                }
            setVoicePlaybackState(
                getVoicePlaybackState().copy(
                    audioOutput = nextOutput,
                    isAudioOutputManual = true
                )
            )
            return
        }
        val nextOutput = if (getVoicePlaybackState().audioOutput == VoiceAudioOutput.Speaker) {
            VoiceAudioOutput.Earpiece
        } else {
            VoiceAudioOutput.Speaker
        }
        applyVoiceAudioOutput(nextOutput, manual = true)
    }

    fun seekVoicePlayback(message: MessageEntity, fraction: Float) {
        seekVoicePlaybackById(message.id, fraction)
    }

    // Long.MIN_VALUE identifies the unsent voice draft in the playback state.
    fun seekVoiceDraftPlayback(fraction: Float) {
        seekVoicePlaybackById(Long.MIN_VALUE, fraction)
    }

    fun seekCurrentVoicePlayback(fraction: Float) {
        getVoicePlaybackState().messageId?.let { seekVoicePlaybackById(it, fraction) }
    }

    // The target is clamped to the known duration. For example, position 3000 with delta -5000
    // gives -2000, which is clamped to 0. If durationMillis is 0 or less, the range is 0..0 and
    // seekVoicePlaybackToMillis then refuses to seek.
    fun skipCurrentVoicePlayback(deltaMillis: Int) {
        val state = getVoicePlaybackState()
        val messageId = state.messageId ?: return
        val target = state.positionMillis + deltaMillis
        seekVoicePlaybackToMillis(
            messageId = messageId,
            targetMillis = target.coerceIn(0, state.durationMillis.coerceAtLeast(0))
        )
    }

    // The fraction is clamped to 0..1 and scaled, so duration 60000 with fraction 0.25 seeks to
    // 15000. With no player the duration is 0 and the call returns; the state duration is used
    // only when player.duration throws.
    private fun seekVoicePlaybackById(messageId: Long, fraction: Float) {
        val player = voicePlayer
        val duration = runCatching { player?.duration ?: 0 }
            .getOrDefault(getVoicePlaybackState().durationMillis)
            .coerceAtLeast(0)
        if (duration <= 0) return
        seekVoicePlaybackToMillis(
            messageId = messageId,
            targetMillis = (duration * fraction.coerceIn(0f, 1f)).toInt().coerceIn(0, duration)
        )
    }

    // The seek is dropped unless the requested message is the one in the playback state, so a drag
    // on another bubble cannot move the active playback. State is published only after seekTo
    // succeeds.
    private fun seekVoicePlaybackToMillis(messageId: Long, targetMillis: Int) {
        val player = voicePlayer ?: return
        val state = getVoicePlaybackState()
        if (state.messageId != messageId) return
        val duration = runCatching { player.duration }
            .getOrDefault(state.durationMillis)
            .coerceAtLeast(0)
        if (duration <= 0) return
        val target = targetMillis.coerceIn(0, duration)
        runCatching { player.seekTo(target.toLong(), MediaPlayer.SEEK_CLOSEST) }
            .onSuccess {
                setVoicePlaybackState(
                    state.copy(
                        positionMillis = target,
                        durationMillis = duration
                    )
                )
            }
    }

    fun playVoiceAttachment(message: MessageEntity) {
        playVoiceSequence(listOf(message), isGroup = false)
    }

    fun playGroupVoiceAttachment(message: MessageEntity) {
        playVoiceSequence(listOf(message), isGroup = true)
    }

    // Returns at once; the sequence is resolved and played inside a coroutine on scope.
    fun playVoiceSequence(messages: List<MessageEntity>, isGroup: Boolean) {
        scope.launch { playVoiceSequenceFor(messages, isGroup) }
    }

    // The pending resolve is cancelled before the new launch, so only the newest playlist item can
    // reach playback.
    internal fun launchVoicePlaylistItem(pending: VoicePlaylistCompletion.PlayNext) {
        voiceResolveJob?.cancel()
        voiceResolveJob = scope.launch {
            with(LaunchVoicePlaylistItemCoroutine(pending, this@ChatAttachmentController)) { this@launch.invoke() }
        }
    }

    internal
    // Ignores completions from a player that has been replaced, and lets the coordinator decide by
    // generation and key whether this completion still counts. Only then is the player released
    // and the state set to finished, with position equal to duration, before the listened receipt
    // is sent. PlayNext keeps the audio route for the next item; Finished stops proximity
    // monitoring and restores the route.
    fun handleVoiceNaturalCompletion(
        generation: Long,
        item: VoicePlaylistItem,
        player: MediaPlayer,
        sendListenedReceiptInParallel: () -> Unit
    ) {
        if (voicePlayer !== player) return
        val completion =
            voicePlaylistCoordinator.naturalCompletion(generation, item.key)
        if (completion == VoicePlaylistCompletion.Ignored) return
        voiceProgressJob?.cancel()
        voiceProgressJob = null
        voicePlayer = null
        runCatching { player.release() }
        val finishedState = getVoicePlaybackState()
        setVoicePlaybackState(
            finishedState.copy(
                isPlaying = false,
                positionMillis = finishedState.durationMillis
            )
        )
        sendListenedReceiptInParallel()
        when (completion) {
            is VoicePlaylistCompletion.PlayNext -> launchVoicePlaylistItem(completion)
            VoicePlaylistCompletion.Finished -> {
                stopVoiceRouteMonitoring()
                restoreAudioRoute()
            }
            VoicePlaylistCompletion.Ignored -> Unit
        }
    }

    // Does the full teardown and then marks the failed item's bubble with a persistent error text
    // and no spinner. The bubble is written and published to group listeners only when the new
    // state differs, so a repeated failure publishes nothing.
    internal fun failVoicePlaylist(item: VoicePlaylistItem, throwable: Throwable) {
        val message = item.message
        voicePlaylistCoordinator.invalidate()
        voiceProgressJob?.cancel()
        voiceProgressJob = null
        runCatching { voicePlayer?.release() }
        voicePlayer = null
        isVoiceDraftPlayer = false
        stopVoiceRouteMonitoring()
        restoreAudioRoute()
        setVoicePlaybackState(VoicePlaybackState())
        val state = getAttachmentState(message.id).orEmpty().copy(
            isResolving = false,
            error = ChatAttachmentDownloadErrorPolicy.persistentErrorText(throwable),
            progress = null
        )
        if (getAttachmentState(message.id) != state) {
            setAttachmentState(message.id, state)
            publishGroupAttachmentState(item, state)
        }
    }

    internal
    // Only group items are published. They are keyed by the playlist scope id and the item's
    // attachmentStateMessageId.
    fun publishGroupAttachmentState(item: VoicePlaylistItem, state: AttachmentBubbleState) {
        if (!item.isGroup) return
        ChatVoicePlaybackBridge.publishGroupAttachmentState(
            item.key.scopeId,
            item.attachmentStateMessageId,
            state
        )
    }

    // The current item is read before the coordinator is invalidated, so its bubble can still be
    // found afterwards. The completion listener is cleared before stop and release so that this
    // player can no longer deliver completion callbacks into the controller.
    internal fun invalidateVoicePlaylist(resetState: Boolean) {
        val currentItem = voicePlaylistCoordinator.currentItem
        val activeMessageId = currentItem?.message?.id
        voicePlaylistCoordinator.invalidate()
        voiceResolveJob?.cancel()
        voiceResolveJob = null
        voiceProgressJob?.cancel()
        voiceProgressJob = null
        voicePlayer?.let { player ->
            runCatching { player.setOnCompletionListener(null) }
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        voicePlayer = null
        isVoiceDraftPlayer = false
        stopVoiceRouteMonitoring()
        restoreAudioRoute()
        // Only a bubble that still shows a spinner for the active message is reset. Error and
        // finished states are left as they are.
        activeMessageId?.let { messageId ->
            getAttachmentState(messageId)
                ?.takeIf(AttachmentBubbleState::isResolving)
                ?.let { state ->
                    val stopped = state.copy(isResolving = false, progress = null)
                    setAttachmentState(messageId, stopped)
                    currentItem?.let { item ->
                        publishGroupAttachmentState(item, stopped)
                    }
                }
        }
        if (resetState) setVoicePlaybackState(VoicePlaybackState())
    }

    // If the draft is already loaded in the player, a tap toggles pause and resume instead of
    // restarting. A missing file is a no-op. Any other playback is torn down first without
    // resetting the state.
    fun playVoiceDraft(localPath: String, durationMillis: Int) {
        val file = File(localPath)
        if (!file.isFile) return
        if (
            isVoiceDraftPlayer &&
            getVoicePlaybackState().messageId == Long.MIN_VALUE &&
            voicePlayer != null
        ) {
            toggleCurrentVoicePlayback()
            return
        }
        invalidateVoicePlaylist(resetState = false)
        // createdPlayer holds the new instance from the moment it exists, so the catch block can
        // release it even if setup fails before voicePlayer is assigned.
        scope.launch {
            var createdPlayer: MediaPlayer? = null
            try {
                runCatching { voicePlayer?.release() }
                val player = MediaPlayer().also { createdPlayer = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    setDataSource(file.absolutePath)
                    prepare()
                    setVolume(1f, 1f)
                    applyPlaybackSpeed(this, getVoicePlaybackState().playbackSpeed)
                    // Each draft playback starts on the speaker with the manual flag cleared.
                    // rememberAudioRoute runs before applyVoiceAudioOutput so that the route from
                    // before playback is what gets saved.
                    manualVoiceOutput = false
                    rememberAudioRoute()
                    applyVoiceAudioOutput(VoiceAudioOutput.Speaker, manual = false)
                    startVoiceRouteMonitoring()
                }
                isVoiceDraftPlayer = true
                voicePlayer = player
                // The caller's duration wins when it is positive; otherwise the prepared player's
                // duration is used. For example, durationMillis 0 with a player reporting 4200
                // publishes 4200.
                setVoicePlaybackState(
                    VoicePlaybackState(
                        messageId = Long.MIN_VALUE,
                        isPlaying = true,
                        positionMillis = 0,
                        durationMillis = durationMillis.takeIf { it > 0 }
                            ?: player.duration.coerceAtLeast(0),
                        playbackSpeed = getVoicePlaybackState().playbackSpeed,
                        audioOutput = getVoicePlaybackState().audioOutput,
                        isAudioOutputManual = manualVoiceOutput
                    )
                )
                // Teardown runs in a launched coroutine. The final state keeps messageId
                // Long.MIN_VALUE and sets position equal to duration, so the draft bubble shows as
                // played to the end rather than reset.
                player.setOnCompletionListener {
                    scope.launch {
                        voiceProgressJob?.cancel()
                        voiceProgressJob = null
                        runCatching { player.release() }
                        voicePlayer = null
                        isVoiceDraftPlayer = false
                        stopVoiceRouteMonitoring()
                        restoreAudioRoute()
                        val durationAtEnd =
                            getVoicePlaybackState().durationMillis.coerceAtLeast(0)
                        setVoicePlaybackState(
                            VoicePlaybackState(
                                messageId = Long.MIN_VALUE,
                                isPlaying = false,
                                positionMillis = durationAtEnd,
                                durationMillis = durationAtEnd,
                                playbackSpeed = getVoicePlaybackState().playbackSpeed,
                                audioOutput = getVoicePlaybackState().audioOutput,
                                isAudioOutputManual = manualVoiceOutput
                            )
                        )
                    }
                }
                player.start()
                // Polls position every 180 ms and ends once the draft flag clears or another
                // player replaces this one. The published duration is the larger of the player's
                // duration and the caller's duration, which is clamped at 0.
                scope.launch {
                    while (isActive && isVoiceDraftPlayer && voicePlayer === player) {
                        runCatching {
                            val activePlayer = voicePlayer ?: return@runCatching
                            setVoicePlaybackState(
                                getVoicePlaybackState().copy(
                                    positionMillis = activePlayer.currentPosition,
                                    durationMillis = activePlayer.duration.coerceAtLeast(
                                        durationMillis.coerceAtLeast(0)
                                    )
                                )
                            )
                        }
                        delay(180)
                    }
                }
            } catch (_: Throwable) {
                runCatching { createdPlayer?.release() }
                runCatching { voicePlayer?.release() }
                voicePlayer = null
                isVoiceDraftPlayer = false
                stopVoiceRouteMonitoring()
                restoreAudioRoute()
                setVoicePlaybackState(VoicePlaybackState())
            }
        }
    }

    // Reuses the player's current PlaybackParams when they can be read, so that only the speed
    // changes. A default PlaybackParams is the fallback. A failure to set the params is swallowed
    // and leaves the old speed in place.
    internal fun applyPlaybackSpeed(player: MediaPlayer, speed: Float) {
        runCatching {
            player.playbackParams = (
                runCatching { player.playbackParams }.getOrNull() ?: PlaybackParams()
                ).setSpeed(speed)
        }
    }

    // The guard makes repeated calls harmless. Proximity switches call this on every reroute, and
    // without the guard a later call would overwrite the original snapshot with an already-changed
    // route. The communication device is captured only on API 31 and above, where that API exists.
    internal fun rememberAudioRoute() {
        if (previousAudioMode != null) return
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previousCommunicationDevice = audioManager.communicationDevice
            hasPreviousCommunicationDeviceSnapshot = true
        }
    }

    // An automatic request while Bluetooth carries voice keeps Bluetooth. Only the mode changes,
    // and the state reports Speaker with manual false. A manual request skips that check and
    // routes as asked. From API 31 the route is set through setCommunicationDevice with no legacy
    // fallback; below API 31 the mode and speakerphone flags are set. An unrouted request leaves
    // the state unchanged.
    internal fun applyVoiceAudioOutput(output: VoiceAudioOutput, manual: Boolean) {
        rememberAudioRoute()
        if (shouldPreserveActiveBluetoothVoiceRoute(manual, hasActiveBluetoothVoiceRoute())) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            setVoicePlaybackState(
                getVoicePlaybackState().copy(
                    audioOutput = VoiceAudioOutput.Speaker,
                    isAudioOutputManual = false
                )
            )
            logVoiceAudioRoute(
                output = output, manual = manual, routed = true, preservedBluetooth = true
            )
            return
        }
        val routedOnModernSdk = applyModernVoiceAudioOutput(output)
        val routed = routedOnModernSdk || run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                false
            } else {
                when (output) {
                    VoiceAudioOutput.Speaker -> {
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.isSpeakerphoneOn = true
                    }
                    VoiceAudioOutput.Earpiece -> {
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        audioManager.isSpeakerphoneOn = false
                    }
                }
                true
            }
        }
        if (!routed) {
            logVoiceAudioRoute(
                output = output, manual = manual, routed = false, preservedBluetooth = false
            )
            return
        }
        // The manual flag stays set until restoreAudioRoute runs. An automatic reroute after a
        // manual choice therefore still reports isAudioOutputManual as true.
        if (manual) manualVoiceOutput = true
        logVoiceAudioRoute(
            output = output, manual = manual, routed = true, preservedBluetooth = false
        )
        setVoicePlaybackState(
            getVoicePlaybackState().copy(
                audioOutput = output,
                isAudioOutputManual = manualVoiceOutput
            )
        )
    }

    // Takes the first available communication device of the built-in type. It returns false when
    // there is none, for example on hardware without an earpiece, and the caller then logs the
    // request as unrouted.
    private fun applyModernVoiceAudioOutput(output: VoiceAudioOutput): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val deviceType = when (output) {
            VoiceAudioOutput.Speaker -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            VoiceAudioOutput.Earpiece -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        }
        val device =
            audioManager.availableCommunicationDevices.firstOrNull { it.type == deviceType }
                ?: return false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        return audioManager.setCommunicationDevice(device)
    }

    // Below API 31 only the Bluetooth SCO flag is consulted. A2DP and BLE devices are checked only
    // on API 31 and above.
    private fun hasActiveBluetoothVoiceRoute(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return audioManager.communicationDevice?.isBluetoothVoiceDevice() == true
        }
        return audioManager.isBluetoothScoOn
    }

    private fun logVoiceAudioRoute(
        output: VoiceAudioOutput,
        manual: Boolean,
        routed: Boolean,
        preservedBluetooth: Boolean
    ) {
        // Below API 31 there is no communication device to report, so the log shows a fixed marker
        // instead.
        val activeDeviceType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.communicationDevice?.type?.toString() ?: "none"
            } else {
                "legacy"
            }
        Log.i(
            voiceAudioRouteLogTag,
            "requested=${output.name.lowercase(Locale.ROOT)} " +
                "manual=$manual routed=$routed preservedBluetooth=$preservedBluetooth " +
                "activeDeviceType=$activeDeviceType " +
                "mode=${audioManager.mode} speakerphone=${audioManager.isSpeakerphoneOn}"
        )
    }

    // Both classic SCO and A2DP count as Bluetooth voice. The BLE headset and speaker types count
    // only on API 31 and above.
    private fun AudioDeviceInfo.isBluetoothVoiceDevice(): Boolean {
        return when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            else -> false
        }
    }

    // The device is restored before the mode and the speakerphone flag. A snapshot holding no
    // device clears the communication device instead. Every snapshot field is reset, so the next
    // rememberAudioRoute captures a fresh route. A second call finds nothing to restore and only
    // clears the manual flag.
    internal fun restoreAudioRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasPreviousCommunicationDeviceSnapshot) {
            previousCommunicationDevice?.let(audioManager::setCommunicationDevice)
                ?: audioManager.clearCommunicationDevice()
            previousCommunicationDevice = null
            hasPreviousCommunicationDeviceSnapshot = false
        }
        previousAudioMode?.let { audioManager.mode = it }
        previousAudioMode = null
        previousSpeakerphoneOn?.let { audioManager.isSpeakerphoneOn = it }
        previousSpeakerphoneOn = null
        manualVoiceOutput = false
    }

    // Does nothing without a proximity sensor or with a listener already registered. A reading
    // below maximumRange counts as near.
    internal fun startVoiceRouteMonitoring() {
        val sensor = proximitySensor ?: return
        if (proximityListener != null) return
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Events are ignored while the user has chosen an output or while Bluetooth
                // carries voice, so the sensor never overrides either.
                if (manualVoiceOutput || hasActiveBluetoothVoiceRoute()) return
                val distance = event.values.firstOrNull() ?: return
                val isNear = distance < sensor.maximumRange
                lastProximityIsNear = isNear
                // Near schedules the switch to the earpiece after 180 ms, cancelling any pending
                // switch, so brief covers do not flip the route. Far cancels that pending switch
                // and goes back to the speaker at once, unless the speaker is already active.
                if (isNear) {
                    proximityRouteJob?.cancel()
                    proximityRouteJob = scope.launch {
                        delay(180)
                        applyVoiceAudioOutput(VoiceAudioOutput.Earpiece, manual = false)
                    }
                } else {
                    proximityRouteJob?.cancel()
                    if (getVoicePlaybackState().audioOutput != VoiceAudioOutput.Speaker) {
                        applyVoiceAudioOutput(VoiceAudioOutput.Speaker, manual = false)
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
        }
        proximityListener = listener
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    // Clears the pending reroute and the last reading before unregistering, so a later start
    // begins from far.
    internal fun stopVoiceRouteMonitoring() {
        proximityRouteJob?.cancel()
        proximityRouteJob = null
        lastProximityIsNear = false
        proximityListener?.let(sensorManager::unregisterListener)
        proximityListener = null
    }

    // Builds the action from the displayed SQL presentation and throws if it is stale. Both voice
    // kinds go through playVoiceAttachment. To open a file, it resolves the file into cache, sends
    // the received receipt, checks the SQL identity again, grants read access through a
    // FileProvider URI and launches a chooser. The consumed receipt is sent only after the chooser
    // has started; every thrown error goes to runChatAction.
    fun openChatAttachment(request: ChatAttachmentOpenRequest) {
        runChatAction {
            val actionDescriptor = sqlAttachmentAction(request)
                ?: error("Displayed SQL attachment presentation is no longer current.")
            val descriptor = request.message
            val payload = actionDescriptor.payload
            val interaction = AttachmentInteractionPolicy.plan(
                payload = payload,
                messageId = descriptor.id,
                voicePlaybackState = getVoicePlaybackState()
            )
            val file = when (interaction.kind) {
                AttachmentInteractionKind.None -> return@runChatAction
                AttachmentInteractionKind.StartVoicePlayback,
                AttachmentInteractionKind.StopVoicePlayback -> {
                    playVoiceAttachment(descriptor)
                    return@runChatAction
                }
                AttachmentInteractionKind.OpenAttachment -> {
                    resolveExplicitChatAttachmentToCache(actionDescriptor)
                }
            }
            sendAttachmentReceipt(descriptor, interaction.receivedAction)
            if (!isSqlAttachmentActionCurrent(actionDescriptor)) {
                error("Displayed SQL attachment changed before external viewer binding.")
            }
            val uri = FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, AttachmentOpenPolicy.mimeType(payload))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val launchResult = runCatching {
                context.startActivity(
                    Intent.createChooser(intent, AttachmentOpenPolicy.chooserTitle(payload))
                )
            }
            if (launchResult.isFailure) error("Keine App zum Oeffnen gefunden.")
            sendAttachmentReceipt(descriptor, interaction.consumedAction)
        }
    }

    // Returns quietly when the presentation is stale or the policy has no displayed action for
    // this payload. Otherwise it sends the received receipt first and then the displayed receipt.
    fun markAttachmentPreviewDisplayed(request: ChatAttachmentOpenRequest) {
        runChatAction {
            val actionDescriptor = sqlAttachmentAction(request) ?: return@runChatAction
            val descriptor = request.message
            val payload = actionDescriptor.payload
            val displayedAction =
                ChatReceiptStatePolicy.previewDisplayedAttachmentAction(payload)
                    ?: return@runChatAction
            val receivedAction = ChatReceiptStatePolicy.receivedAttachmentAction(payload)
            sendAttachmentReceipt(descriptor, receivedAction)
            sendAttachmentReceipt(descriptor, displayedAction)
        }
    }

    // Maps a message to its presentation key. Group messages use sourceKind "group", and a
    // negative id -n maps to n-1, so id -5 gives "4" while id 7 stays "7". Other negative ids are
    // "fast" messages keyed by the trimmed txId, and a blank txId yields null. Everything else is
    // "direct", keyed by the id.
    internal suspend fun sqlAttachmentAction(message: MessageEntity, isGroup: Boolean): SqlAttachmentActionDescriptor? {
        val sourceKind = when {
            isGroup -> "group"
            message.id < 0L -> "fast"
            else -> "direct"
        }
        val sourceId = when (sourceKind) {
            "group" -> {
                if (message.id < 0L) (-message.id - 1L).toString() else message.id.toString()
            }
            "fast" -> message.txId?.trim()?.takeIf(String::isNotBlank)
                ?: return null
            else -> message.id.toString()
        }
        return sqlAttachmentAction(
            message = message,
            sourceKind = sourceKind,
            sourceId = sourceId
        )
    }

    // Accepts only "direct" and "fast" presentations; fast ones must also exist as that exact fast
    // message in the database. A blank revision is rejected. The presentation is read, then the
    // transport is read and must carry the same revision, and then the presentation is read again,
    // so a row that changed between the reads returns null. The descriptor is built from the row
    // read last.
    internal suspend fun sqlAttachmentAction(
        request: ChatAttachmentOpenRequest
    ): SqlAttachmentActionDescriptor? {
        val expectedPresentation = request.presentation
        val displayedMessage = request.message
        val isDirectCurrent = when (expectedPresentation.sourceKind) {
            "direct" -> {
                expectedPresentation.matchesDisplayedDirectMessageSource(displayedMessage)
            }
            "fast" -> {
                expectedPresentation.matchesDisplayedDirectMessageSource(displayedMessage) &&
                    localDatabase.containsExactDisplayedFastMessageSource(
                        message = displayedMessage,
                        presentation = expectedPresentation
                    )
            }
            else -> false
        }
        if (!isDirectCurrent || expectedPresentation.sourceRevision.isBlank()) return null
        val dao = localDatabase.timelinePresentationDao()
        dao.get(
            sourceKind = expectedPresentation.sourceKind,
            sourceId = expectedPresentation.sourceId
        )
            ?.takeIf { it.matchesSqlAttachmentSourceAuthority(expectedPresentation) }
            ?: return null
        val transport = dao.attachmentTransport(
            sourceKind = expectedPresentation.sourceKind,
            sourceId = expectedPresentation.sourceId
        )
            ?.takeIf { it.sourceRevision == expectedPresentation.sourceRevision }
            ?: return null
        val revalidated = dao.get(
            sourceKind = expectedPresentation.sourceKind,
            sourceId = expectedPresentation.sourceId
        )
            ?.takeIf { it.matchesSqlAttachmentSourceAuthority(expectedPresentation) }
            ?: return null
        return SqlAttachmentActionDescriptor(
            message = displayedMessage,
            sourceKind = revalidated.sourceKind,
            sourceId = revalidated.sourceId,
            sourceRevision = revalidated.sourceRevision,
            presentation = revalidated,
            payload = revalidated.toParsedChatPayload(transport)
        )
    }

    // Repeats the same three reads as the request-based variant against the stored presentation.
    // Any mismatch or missing row returns false instead of throwing.
    internal suspend fun isSqlAttachmentActionCurrent(
        action: SqlAttachmentActionDescriptor
    ): Boolean {
        val dao = localDatabase.timelinePresentationDao()
        dao.get(action.sourceKind, action.sourceId)
            ?.takeIf { it.matchesSqlAttachmentSourceAuthority(action.presentation) }
            ?: return false
        dao.attachmentTransport(
            sourceKind = action.sourceKind,
            sourceId = action.sourceId
        )
            ?.takeIf { it.sourceRevision == action.sourceRevision }
            ?: return false
        val revalidated = dao.get(action.sourceKind, action.sourceId) ?: return false
        return revalidated.matchesSqlAttachmentSourceAuthority(action.presentation)
    }

    // Trusts whatever presentation row is current instead of comparing it with a displayed one. It
    // only requires the transport to carry the same revision as that row.
    internal suspend fun sqlAttachmentAction(
        message: MessageEntity,
        sourceKind: String,
        sourceId: String
    ): SqlAttachmentActionDescriptor? {
        val dao = localDatabase.timelinePresentationDao()
        val presentation = dao.get(sourceKind, sourceId) ?: return null
        val transport = dao.attachmentTransport(sourceKind, sourceId)
            ?.takeIf { it.sourceRevision == presentation.sourceRevision }
            ?: return null
        return SqlAttachmentActionDescriptor(
            message = message,
            sourceKind = sourceKind,
            sourceId = sourceId,
            sourceRevision = presentation.sourceRevision,
            presentation = presentation,
            payload = presentation.toParsedChatPayload(transport)
        )
    }

    internal suspend fun sqlAttachmentPayload(
        message: MessageEntity,
        isGroup: Boolean
    ): ParsedAlneMexChatPayload? {
        val descriptor = sqlAttachmentAction(message, isGroup) ?: return null
        return descriptor.payload
    }

    // Tries the cheapest source first: an existing localPath, then the relay cache lookup on IO,
    // then the download through ChatAttachmentCacheResolution. Candidate files must match the
    // content authority, with a declared hash not required. The presentation is re-read after each
    // file check, so a row changed mid-check throws. A stored expired-download error ends the call
    // with a terminal exception and a fixed bubble message.
    private suspend fun resolveChatAttachmentToCacheSingleFlight(
        action: SqlAttachmentActionDescriptor,
        isStillRelevant: () -> Boolean,
        onStateChanged: (AttachmentBubbleState) -> Unit,
    ): File {
        val descriptor = action.message
        val payload = action.payload
        val expectedPresentation = action.presentation
        var presentation = requireExactSqlAttachmentPresentation(expectedPresentation)
        val localPath = presentation.localPath?.trim()?.takeIf { it.isNotEmpty() }
        if (localPath != null) {
            val localFile = File(localPath)
            val localContent = localFile.matchesSqlAttachmentContentAuthority(
                presentation.sqlAttachmentContentAuthority(),
                requireDeclaredHash = false
            )
            presentation = requireExactSqlAttachmentPresentation(expectedPresentation)
            if (localContent) {
                completeChatAttachmentSettlement {
                    ChatAttachmentSettlement(this@ChatAttachmentController, expectedPresentation, localFile)()
                }
                val state = AttachmentBubbleState(false, localPath = localFile.absolutePath)
                setAttachmentState(descriptor.id, state)
                onStateChanged(state)
                return localFile
            }
        }
        if (ChatAttachmentDownloadErrorPolicy.isExpiredDownloadFailure(
                presentation.materializationError
            )
        ) {
            val state = AttachmentBubbleState(error = "Medium nicht mehr verfuegbar.")
            setAttachmentState(descriptor.id, state)
            onStateChanged(state)
            throw ChatAttachmentTerminalUnavailableException()
        }
        val cachedRelayFile = withContext(Dispatchers.IO) { CachedRelayFileLookup(this@ChatAttachmentController, payload)() }
        presentation = requireExactSqlAttachmentPresentation(expectedPresentation)
        if (cachedRelayFile != null) {
            val relayContent = cachedRelayFile.matchesSqlAttachmentContentAuthority(
                presentation.sqlAttachmentContentAuthority(),
                requireDeclaredHash = false
            )
            presentation = requireExactSqlAttachmentPresentation(expectedPresentation)
            if (relayContent) {
                completeChatAttachmentSettlement {
                    ChatAttachmentSettlement(this@ChatAttachmentController, expectedPresentation, cachedRelayFile)()
                }
                val state = AttachmentBubbleState(false, localPath = cachedRelayFile.absolutePath)
                setAttachmentState(descriptor.id, state)
                onStateChanged(state)
                return cachedRelayFile
            }
        }

        // Mutable holders passed into the resolution, so it can record the rollback snapshot and
        // the latest presentation, and so the rollback lambda sees those same values if the
        // resolve is cancelled.
        val rollbackSnapshot = Ref.ObjectRef<ChatAttachmentResolutionRollbackSnapshot?>()
        val currentPresentation = Ref.ObjectRef<TimelinePayloadPresentationEntity>().apply { element = presentation }
        try {
            return withChatAttachmentResolutionCancellationRollback(
                resolve = {
                    ChatAttachmentCacheResolution(
                        currentPresentation, this@ChatAttachmentController, expectedPresentation, payload,
                        descriptor, isStillRelevant, onStateChanged, rollbackSnapshot
                    )()
                },
                rollback = {
                    rollbackCancelledAttachmentResolution(rollbackSnapshot, descriptor, expectedPresentation, onStateChanged)
                }
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val failureMessage = ChatAttachmentDownloadErrorPolicy.persistentErrorText(error)
            if (!isSqlAttachmentPresentationCurrent(expectedPresentation)) throw error
            persistSqlAttachmentState(
                expectedPresentation, null, "failed",
                failureMessage, false
            )
            val failedState = AttachmentBubbleState(false, localPath = null, error = failureMessage)
            setAttachmentState(descriptor.id, failedState)
            onStateChanged(failedState)
            throw error
        }
    }

    // Checks the row before and after writing, so the caller sees a failure if the row changed
    // concurrently. A plain write must update exactly one row at the expected revision. When
    // compact media is bound to a non-blank path, the thumbnail materializer settles the postimage
    // instead and must report it publishable.
    internal suspend fun persistSqlAttachmentState(
        expected: TimelinePayloadPresentationEntity,
        localPath: String?, status: String, error: String?, bindCompactMedia: Boolean
    ) {
        val revalidated = requireExactSqlAttachmentPresentation(expected)
        if (!bindCompactMedia || localPath.isNullOrBlank()) {
            val updated = localDatabase.timelinePresentationDao().updateMaterializationForRevision(
                sourceKind = revalidated.sourceKind, sourceId = revalidated.sourceId,
                expectedSourceRevision = revalidated.sourceRevision, localPath = localPath,
                previewPath = revalidated.previewPath, status = status, error = error
            )
            if (updated != 1) error("Typed SQL attachment materialization update failed.")
        } else {
            val result = timelineThumbnailMaterializer.settleMaterializedFilePostimage(
                sourceKind = revalidated.sourceKind, sourceId = revalidated.sourceId,
                localPath = localPath, previewPath = revalidated.previewPath,
                settledStatus = status, expectedSourceRevision = revalidated.sourceRevision
            )
            if (!result.canPublishSettledMaterialization) {
                error("Typed SQL attachment thumbnail postimage did not settle.")
            }
        }
        requireExactSqlAttachmentPresentation(expected)
    }

    // Runs inside one transaction. A row that has already left "resolving" or
    // "materializing_preview" is not rewritten; the UI gets the neutral state carrying that row's
    // current paths and error. Otherwise the row is restored only if this resolution still owns
    // it, and the write is verified by a re-read. Any mismatch aborts with null. The bubble
    // changes only if the presentation is still current and the bubble still shows a spinner.
    internal suspend fun rollbackCancelledSqlAttachmentResolution(
        messageId: Long,
        expected: TimelinePayloadPresentationEntity,
        snapshot: ChatAttachmentResolutionRollbackSnapshot,
        onStateChanged: (AttachmentBubbleState) -> Unit,
    ) {
        val rollbackState = localDatabase.withTransaction {
            val current = localDatabase.timelinePresentationDao()
                .get(expected.sourceKind, expected.sourceId)
                ?.takeIf { it.matchesSqlAttachmentSourceAuthority(expected) }
                ?: return@withTransaction null
            if (
                !current.materializationStatus.orEmpty().trim().lowercase(Locale.ROOT).let {
                    it == "resolving" ||
                        it == "materializing_preview"
                }
            ) {
                return@withTransaction snapshot.neutralBubbleState.copy(
                    localPath = current.localPath,
                    previewPath = current.previewPath,
                    error = current.materializationError
                )
            }
            if (!isOwnedCancelledSqlAttachmentMaterialization(
                    materializationStatus = current.materializationStatus,
                    localPath = current.localPath,
                    previewPath = current.previewPath,
                    materializationError = current.materializationError,
                    snapshot = snapshot
                )
            ) return@withTransaction null
            val updated = localDatabase.timelinePresentationDao()
                .updateMaterializationForRevision(
                    sourceKind = current.sourceKind,
                    sourceId = current.sourceId,
                    expectedSourceRevision = current.sourceRevision,
                    localPath = snapshot.localPath,
                    previewPath = snapshot.previewPath,
                    status = snapshot.neutralMaterializationStatus,
                    error = snapshot.materializationError
                )
            if (updated != 1) return@withTransaction null
            val revalidated = localDatabase.timelinePresentationDao()
                .get(current.sourceKind, current.sourceId)
            revalidated?.takeIf {
                it.matchesSqlAttachmentSourceAuthority(expected) &&
                    it.localPath == snapshot.localPath &&
                    it.previewPath == snapshot.previewPath &&
                    it.materializationStatus == snapshot.neutralMaterializationStatus &&
                    it.materializationError == snapshot.materializationError
            } ?: return@withTransaction null
            snapshot.neutralBubbleState
        } ?: return
        if (isSqlAttachmentPresentationCurrent(expected) &&
            getAttachmentState(messageId)?.isResolving == true) {
            setAttachmentState(messageId, rollbackState)
            onStateChanged(rollbackState)
        }
    }

    // Resolutions are keyed by the presentation's source authority and run through one
    // process-wide single flight. By default the caller is always relevant and has no state
    // listener.
    internal suspend fun resolveExplicitChatAttachmentToCache(
        action: SqlAttachmentActionDescriptor,
        isStillRelevant: () -> Boolean = { true },
        onStateChanged: (AttachmentBubbleState) -> Unit = {}
    ): File {
        return processChatAttachmentResolutionSingleFlight.resolve(
            action.presentation.sqlAttachmentSourceAuthority()
        ) {
            resolveExplicitChatAttachmentToCacheSingleFlight(
                action,
                isStillRelevant,
                onStateChanged
            )
        }
    }

    // The action must carry the same kind, id and revision as its presentation. Non-inline content
    // takes the cache path. Inline content is materialized from the database, must come back at
    // the expected revision, and must match the content authority with a declared hash required.
    // It is then persisted without interruption by cancellation before the bubble is updated.
    private suspend fun resolveExplicitChatAttachmentToCacheSingleFlight(
        action: SqlAttachmentActionDescriptor,
        isStillRelevant: () -> Boolean,
        onStateChanged: (AttachmentBubbleState) -> Unit,
    ): File {
        val descriptor = action.message
        val expectedPresentation = action.presentation
        check(
            action.sourceKind == expectedPresentation.sourceKind &&
                action.sourceId == expectedPresentation.sourceId &&
                action.sourceRevision == expectedPresentation.sourceRevision
        ) {
            "Explicit attachment action lost its displayed SQL identity."
        }
        val current = requireExactSqlAttachmentPresentation(expectedPresentation)
        if (!current.inlineContentExpected) {
            return resolveChatAttachmentToCacheSingleFlight(action, isStillRelevant, onStateChanged)
        }
        val result = timelineFullContentMaterializer.materializeForExplicitUse(
            sourceKind = expectedPresentation.sourceKind,
            sourceId = expectedPresentation.sourceId,
            expectedSourceRevision = current.sourceRevision
        ) ?: error("Inline attachment SQL postimage is unavailable.")
        val settled = requireExactSqlAttachmentPresentation(expectedPresentation)
        check(result.sourceRevision == expectedPresentation.sourceRevision) {
            "Inline attachment materialized a stale SQL revision."
        }
        check(
            result.file.matchesSqlAttachmentContentAuthority(
                authority = settled.sqlAttachmentContentAuthority(),
                requireDeclaredHash = true
            )
        ) { "Inline attachment does not match its SQL content authority." }
        requireExactSqlAttachmentPresentation(expectedPresentation)
        val state = AttachmentBubbleState(false, localPath = result.file.absolutePath)
        completeChatAttachmentSettlement {
            ExplicitAttachmentPersist(this@ChatAttachmentController, expectedPresentation, result)()
        }
        setAttachmentState(descriptor.id, state)
        onStateChanged(state)
        return result.file
    }

    // The shared guard for most steps. It throws IllegalStateException when the row is gone or its
    // source authority no longer matches the expected one, and otherwise returns the current row.
    internal suspend fun requireExactSqlAttachmentPresentation(
        expected: TimelinePayloadPresentationEntity
    ): TimelinePayloadPresentationEntity {
        val current = localDatabase.timelinePresentationDao()
            .get(expected.sourceKind, expected.sourceId)
            ?: error("Typed SQL attachment authority changed during explicit use.")
        check(current.matchesSqlAttachmentSourceAuthority(expected)) {
            "Typed SQL attachment authority changed during explicit use."
        }
        return current
    }

    // The same check as requireExactSqlAttachmentPresentation, but it returns false instead of
    // throwing.
    private suspend fun isSqlAttachmentPresentationCurrent(
        expected: TimelinePayloadPresentationEntity
    ): Boolean {
        val current = localDatabase.timelinePresentationDao()
            .get(expected.sourceKind, expected.sourceId)
            ?: return false
        return current.matchesSqlAttachmentSourceAuthority(expected)
    }

    // Progress is dropped once the caller stops caring or the row is no longer "resolving", so
    // late download events cannot bring back a spinner. Each event clears any error and folds the
    // bytes into the existing progress together with the current time.
    internal suspend fun updateDownloadProgress(
        messageId: Long,
        expected: TimelinePayloadPresentationEntity,
        event: RelayDownloadProgressEvent,
        isStillRelevant: () -> Boolean = { true },
        onStateChanged: (AttachmentBubbleState) -> Unit = {}
    ) {
        if (!isStillRelevant()) return
        if (!isSqlAttachmentResolutionCurrent(expected)) return
        val currentState = getAttachmentState(messageId).orEmpty()
        val nextState = currentState.copy(
            isResolving = true,
            error = null,
            progress = updateChatAttachmentTransferProgress(
                current = currentState.progress,
                loadedBytes = event.downloadedBytes,
                totalBytes = event.totalBytes,
                nowMillis = System.currentTimeMillis()
            )
        )
        setAttachmentState(messageId, nextState)
        onStateChanged(nextState)
    }

    // Also requires the materialization status to be "resolving", ignoring case and surrounding
    // spaces.
    private suspend fun isSqlAttachmentResolutionCurrent(
        expected: TimelinePayloadPresentationEntity
    ): Boolean {
        val current = localDatabase.timelinePresentationDao()
            .get(expected.sourceKind, expected.sourceId)
            ?: return false
        return current.matchesSqlAttachmentSourceAuthority(expected) &&
            current.materializationStatus.orEmpty().trim().equals(
                "resolving", ignoreCase = true
            )
    }

    // A null action is a no-op. The regular read receipt is sent only when the fast path did not
    // handle the message.
    internal suspend fun sendAttachmentReceipt(
        message: MessageEntity,
        action: ChatReceiptStateAction?
    ) {
        if (action == null) return
        if (sendFastAttachmentReceipt(message, action)) return
        sendReadReceipt(message, action.state, action.trigger)
    }

    // Returns true for handled, meaning no regular receipt follows. That includes a disallowed
    // fast push and an outbound fast message, which both send nothing. It returns false for
    // non-negative ids, a blank txId or a fast message that cannot be found, and the regular
    // receipt is then sent. Received acknowledges storage, while Read marks the message read and
    // acknowledges it.
    @Suppress("ReturnCount")
    private suspend fun sendFastAttachmentReceipt(
        message: MessageEntity,
        action: ChatReceiptStateAction
    ): Boolean {
        if (message.id >= 0L) return false
        if (!FastPushOutboundPolicy.allowed) return true
        val txId = message.txId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val database = AlneMexDatabaseProvider.get(context.applicationContext)
        val repository = FastMessageRepository(database)
        val fastMessage = withContext(Dispatchers.IO) { repository.getByFastMessageId(txId) }
            ?: return false
        if (!fastMessage.direction.trim().equals(FastMessageDirection.Inbound.wireValue, true)) {
            return true
        }
        val fastReceiptUseCase = FastReceiptUseCase(
            localStore = repository,
            retryStore = FastReceiptRetryOutbox(context.applicationContext)
        )
        withContext(Dispatchers.IO) {
            when (action.state) {
                AlneMexReadReceiptState.Received ->
                    fastReceiptUseCase.acknowledgeStored(fastMessage)
                AlneMexReadReceiptState.Read ->
                    fastReceiptUseCase.markReadAndAcknowledge(fastMessage)
            }
        }
        return true
    }

    // Publishes a single-flight resolve's state to the shared bubble map and to that resolve's own
    // listener.
    internal fun updateStateForSingleFlight(
        message: MessageEntity,
        onStateChanged: (AttachmentBubbleState) -> Unit,
        state: AttachmentBubbleState,
    ) {
        setAttachmentState(message.id, state)
        onStateChanged(state)
    }

    private companion object {
        const val voiceAudioRouteLogTag = "AlneMexVoiceRoute"
    }
}

private const val voiceProximityNearDebounceMillis = 120L

/**
 * Top-level, so every controller in the process shares one single-flight table.
 */
internal val processChatAttachmentResolutionSingleFlight = ChatAttachmentResolutionSingleFlight()

/**
 * Only an automatic request keeps Bluetooth. For example, manual false with Bluetooth active gives
 * true, and manual true always gives false.
 */
fun shouldPreserveActiveBluetoothVoiceRoute(
    manual: Boolean,
    hasActiveBluetoothOutput: Boolean
): Boolean = !manual && hasActiveBluetoothOutput

/**
 * A cancelled resolution owns the row only in its own intermediate shape: "resolving" with no
 * localPath, or "materializing_preview" with a non-blank localPath. The preview path must also
 * equal the snapshot's, and there must be no error. For example, status " Resolving " with a null
 * localPath and preview, a null error and a snapshot preview of spaces normalizes to "resolving"
 * and a null snapshot preview, so it returns true.
 */
fun isOwnedCancelledSqlAttachmentMaterialization(
    materializationStatus: String?,
    localPath: String?,
    previewPath: String?,
    materializationError: String?,
    snapshot: ChatAttachmentResolutionRollbackSnapshot
): Boolean {
    val normalizedStatus = (materializationStatus ?: "").trim().lowercase(Locale.ROOT)
    val rollbackPreviewPath = snapshot.previewPath?.trim()?.takeIf { it.isNotEmpty() }
    val ownsIntermediateState = when (normalizedStatus) {
        "resolving" ->
            localPath == null
        "materializing_preview" ->
            localPath?.isNotBlank() == true
        else -> false
    }
    return ownsIntermediateState &&
        previewPath == rollbackPreviewPath &&
        materializationError == null
}

// Runs the settlement on IO without being interrupted by cancellation, then rethrows any cancellation that happened meanwhile.
suspend fun <T> completeChatAttachmentSettlement(settle: suspend () -> T): T =
    run {
        coroutineContext.ensureActive()
        withContext(NonCancellable + Dispatchers.IO) { settle() }
            .also { coroutineContext.ensureActive() }
    }

/**
 * The rollback runs under NonCancellable so that its suspending database calls finish even though
 * the job is cancelled. A rollback failure is attached to the cancellation as suppressed, and the
 * original cancellation is always rethrown. Errors other than cancellation skip the rollback.
 */
suspend fun <T> withChatAttachmentResolutionCancellationRollback(
    rollback: suspend () -> Unit,
    resolve: suspend () -> T
): T {
    return try {
        resolve()
    } catch (cancellation: CancellationException) {
        withContext(NonCancellable) {
            runCatching { rollback() }
                .onFailure(cancellation::addSuppressed)
        }
        throw cancellation
    }
}

/**
 * resolve gets a non-suspending callback that buffers values in an unlimited channel. A child
 * coroutine hands them to onProgress one at a time, so a slow consumer never blocks the producer.
 * Closing the channel on both paths ends the consumer loop.
 */
suspend fun <T, P> resolveAttachmentWithJoinedProgress(
    resolve: suspend ((P) -> Unit) -> T,
    onProgress: suspend (P) -> Unit
): T {
    val progress = Channel<P>(Channel.UNLIMITED)
    return coroutineScope {
        val consumer = launch {
            for (value in progress) {
                onProgress(value)
            }
        }
        // All queued progress is delivered before returning or rethrowing.
        val result = try {
            resolve { value ->
                progress.trySend(value)
            }
        } catch (cause: Throwable) {
            progress.close()
            consumer.join()
            throw cause
        }
        progress.close()
        consumer.join()
        result
    }
}
