/*
 * Plays one procedurally rendered soundtrack as a looping AudioTrack whose playback speed follows
 * the ball speed. The constructor starts building the track on a background thread, and the
 * finished track is handed to the main looper. The caller drives everything through synchronize:
 * it resets the loop on a new run, sets the tempo target, and either requests audio focus and
 * starts playback or pauses and gives focus back. The tempoRamp runnable then eases the rate
 * toward the target on the main looper. Focus callbacks pause, duck or resume the track, and close
 * releases everything once. All fields except closed are unsynchronized and are also written by
 * runnables posted to the main looper.
 */
package com.alnemex.android.games.pong

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

internal class AlneMexPongAudioController(context: Context) : Closeable {
    /**
     * The !! throws at construction if the platform returns no AudioManager.
     */
    private val audioManager =
        context.applicationContext.getSystemService(AudioManager::class.java)!!
    private val mainHandler = Handler(Looper.getMainLooper())

    // The synthesis and Android AudioTrack construction allocate and interact with the
    // platform audio server, so they run off the main thread.
    private val preparationExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "alnemex-pong-audio-prewarm").apply { isDaemon = true }
    }
    private val audioAttributes = AudioAttributes.Builder()
        // This is background/ambient music, not dialogue, notifications, alarms, or speech.
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    /**
     * The same request object is passed to both requestAudioFocus and abandonAudioFocusRequest,
     * which keeps the two calls paired.
     */
    private val focusRequest = AudioFocusRequest.Builder(
        AudioManager.AUDIOFOCUS_GAIN
    )
        .setAudioAttributes(audioAttributes)
        // Focus that is not granted right away is not waited for.
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener(::handleAudioFocusChange)
        .build()
    /**
     * Runs about every 16 ms and moves currentRate one eased step toward targetRate, keeping
     * itself posted until the two are within RATE_SETTLED_EPSILON.
     */
    private val tempoRamp = object : Runnable {
        override fun run() {
            // The flag is cleared first so that scheduleTempoRamp further down can post this
            // runnable again.
            rampScheduled = false
            if (closed || !wantsPlayback) return

            val now = System.nanoTime()
            // The first frame after a reset uses the nominal 16 ms; later frames use the measured
            // gap, capped so that a 250 ms stall counts as only 0.1 s and the tempo cannot jump.
            val frameSeconds = if (lastRampNanos == 0L) {
                RAMP_FRAME_SECONDS
            } else {
                ((now - lastRampNanos) / 1_000_000_000.0)
                    .coerceIn(0.0, MAX_RAMP_FRAME_SECONDS)
            }
            lastRampNanos = now
            currentRate = AlneMexPongMusicTempoPolicy.nextRate(
                currentRate = currentRate,
                targetRate = targetRate,
                deltaSeconds = frameSeconds,
            )
            applyPlaybackRate()

            // Once the target rate is reached there is no posted work until the next
            // synchronize call that needs a ramp.
            if (abs(currentRate - targetRate) > RATE_SETTLED_EPSILON) {
                scheduleTempoRamp()
            }
        }
    }

    /**
     * Stays null until preparation posts a track, stays null forever if building fails, and is
     * null again after close.
     */
    private var track: AudioTrack? = null
    @Volatile
    private var closed = false
    private var hasAudioFocus = false
    private var wantsPlayback = false
    /**
     * Starts at -1 so the first positive runId counts as a new run.
     */
    private var currentRunId = -1L
    private var currentRate = 1.0
    private var targetRate = 1.0
    private var rampScheduled = false
    private var lastRampNanos = 0L
    /**
     * Remembered so that a track started while focus is ducked begins at the low volume.
     */
    private var ducked = false

    init {
        prepareSingleThemeOffMain()
    }

    fun synchronize(
        shouldPlay: Boolean,
        runId: Long,
        effectiveBallSpeed: Double,
        isMuted: Boolean,
        stopAtGameOver: Boolean,
    ) {
        if (closed) return

        // A new run starts at 1x tempo and from the start of the loop.
        if (runId > 0L && runId != currentRunId) {
            currentRunId = runId
            currentRate = 1.0
            lastRampNanos = 0L
            runCatching {
                track?.pause()
                track?.playbackHeadPosition = 0
            }
        }

        // The target is updated even when playback is off, so a resume ramps toward the latest
        // speed.
        targetRate = AlneMexPongMusicTempoPolicy.targetRate(effectiveBallSpeed)

        // Pausing preserves the PCM buffer position and the last tempo unless the head is reset.
        wantsPlayback = shouldPlay && !isMuted
        if (!wantsPlayback) {
            // stopAtGameOver rewinds the loop to its start; any other stop keeps the position.
            pauseAndAbandonFocus(resetPlaybackHead = stopAtGameOver)
            return
        }

        // Focus is requested only while it is not held. A fresh grant starts at full volume. If
        // focus is denied, nothing retries until the next synchronize.
        if (!hasAudioFocus) {
            ducked = false
            hasAudioFocus = audioManager.requestAudioFocus(focusRequest) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (!hasAudioFocus) return
        }

        // If the track is still being built, the preparation callback starts it later.
        startPreparedTrackIfPossible()
        scheduleTempoRamp()
    }

    private fun prepareSingleThemeOffMain() {
        preparationExecutor.execute {
            // Any failure becomes a null track, so the game simply stays silent.
            val prepared = runCatching { buildLoop() }.getOrNull()
            mainHandler.post {
                // close may run while the track is being built; in that case the late track is
                // released here instead of being kept.
                if (closed) {
                    runCatching { prepared?.release() }
                    return@post
                }
                track = prepared
                applyPlaybackRate()
                if (wantsPlayback && hasAudioFocus) startPreparedTrackIfPossible()
            }
        }
    }

    /**
     * If playback fails to start, playback is dropped and focus is released, so the controller is
     * not left holding focus while silent.
     */
    private fun startPreparedTrackIfPossible() {
        val loadedTrack = track ?: return
        runCatching {
            applyPlaybackRate()
            loadedTrack.setVolume(if (ducked) DUCK_VOLUME else FULL_VOLUME)
            if (loadedTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                loadedTrack.play()
            }
        }.onFailure {
            wantsPlayback = false
            pauseAndAbandonFocus(resetPlaybackHead = false)
        }
    }

    private fun scheduleTempoRamp() {
        // rampScheduled allows only one pending ramp post at a time.
        if (rampScheduled || closed || !wantsPlayback) return
        rampScheduled = true
        mainHandler.postDelayed(tempoRamp, RAMP_FRAME_MILLIS)
    }

    /**
     * The rate scales the sample rate, so a currentRate of 1.5 gives 22050 × 1.5 = 33075 Hz. The
     * floor of 1 keeps a zero or negative rate from producing an invalid value.
     */
    private fun applyPlaybackRate() {
        val frameRate = (SAMPLE_RATE * currentRate)
            .roundToInt()
            .coerceAtLeast(1)
        runCatching { track?.playbackRate = frameRate }
    }

    private fun handleAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Permanent loss clears wantsPlayback, so the music stays off until synchronize asks
            // for it again.
            AudioManager.AUDIOFOCUS_LOSS -> {
                hasAudioFocus = false
                wantsPlayback = false
                cancelTempoRamp()
                runCatching { track?.pause() }
            }
            // Transient loss keeps wantsPlayback, so a later AUDIOFOCUS_GAIN resumes the track;
            // the ramp restarts on the next synchronize.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                hasAudioFocus = false
                cancelTempoRamp()
                runCatching { track?.pause() }
            }
            // Ducking only lowers the volume; playback and the ramp continue.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                ducked = true
                runCatching { track?.setVolume(DUCK_VOLUME) }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasAudioFocus = true
                ducked = false
                // If playback was turned off while focus was away, the returned focus is given
                // back right away.
                if (!wantsPlayback) {
                    audioManager.abandonAudioFocusRequest(focusRequest)
                    hasAudioFocus = false
                    return
                }
                runCatching { track?.setVolume(FULL_VOLUME) }
                startPreparedTrackIfPossible()
            }
        }
    }

    private fun cancelTempoRamp() {
        mainHandler.removeCallbacks(tempoRamp)
        rampScheduled = false
        // Clearing the timestamp makes the next ramp's first frame use the nominal step instead of
        // counting the paused time.
        lastRampNanos = 0L
    }

    private fun pauseAndAbandonFocus(resetPlaybackHead: Boolean) {
        cancelTempoRamp()
        runCatching {
            track?.pause()
            if (resetPlaybackHead) track?.playbackHeadPosition = 0
        }
        if (hasAudioFocus) {
            audioManager.abandonAudioFocusRequest(focusRequest)
            hasAudioFocus = false
        }
    }

    /**
     * Renders the whole theme and writes it once into a static-mode mono 16-bit track. The buffer
     * holds two bytes per sample, and loop points over the full length with a count of -1 make it
     * loop without end.
     */
    private fun buildLoop(): AudioTrack {
        val samples = AlneMexPongProceduralMusic.render(SAMPLE_RATE)
        val loadedTrack = AudioTrack.Builder()
            .setAudioAttributes(audioAttributes)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * 2)
            .build()
        return try {
            check(loadedTrack.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING) == samples.size) {
                "Procedural soundtrack buffer was incomplete"
            }
            check(loadedTrack.setLoopPoints(0, samples.size, -1) == AudioTrack.SUCCESS) {
                "Procedural soundtrack loop could not be configured"
            }
            loadedTrack
        } catch (t: Throwable) {
            // The native track is released before the error is rethrown, and
            // prepareSingleThemeOffMain turns that error into a null track.
            runCatching { loadedTrack.release() }
            throw t
        }
    }

    override fun close() {
        if (closed) return
        // closed is set first so that posts still queued on the main looper become no-ops.
        // shutdownNow interrupts a build in progress, and a build that still finishes is released
        // by its own post.
        closed = true
        wantsPlayback = false
        cancelTempoRamp()
        pauseAndAbandonFocus(resetPlaybackHead = true)
        val loadedTrack = track
        track = null
        runCatching { loadedTrack?.stop() }
        runCatching { loadedTrack?.release() }
        preparationExecutor.shutdownNow()
        mainHandler.removeCallbacks(tempoRamp)
    }

    private companion object {
        /**
         * Used both as the render rate and as the 1x base for the playback rate.
         */
        private const val SAMPLE_RATE = 22_050
        private const val FULL_VOLUME = 0.62f
        private const val DUCK_VOLUME = 0.16f
        private const val RAMP_FRAME_MILLIS = 16L
        private const val RAMP_FRAME_SECONDS = 0.016
        private const val MAX_RAMP_FRAME_SECONDS = 0.100
        private const val RATE_SETTLED_EPSILON = 0.001
    }
}
