/*
 * Synthesizes a four-bar, 16-beat loop as 16-bit PCM samples at the given sample rate. render
 * precomputes per-bar frequencies for a square-wave bass, an eighth-note pulse lead and a
 * four-voice sine chord. For each sample, it mixes these with a per-beat falling tone and a noise
 * hat, applies edge fades, clamps the mix and scales it to Short range. The helpers keep no state,
 * so the output depends only on sampleRate.
 */
package com.alnemex.android.games.pong

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Generates a seamless chiptune loop procedurally as 16-bit PCM samples.
 * The output is deterministic for a given sample rate.
 */
internal object AlneMexPongProceduralMusic {
    private const val BEATS_PER_BAR = 4
    private const val BARS = 4
    private const val TWO_PI = 2.0 * PI

    fun render(sampleRate: Int): ShortArray {
        require(sampleRate > 0)

        // Seconds per beat (108 BPM).
        val beatSeconds = 0.5555555555555556
        val totalBeats = BEATS_PER_BAR * BARS
        // Example: at 44100 Hz, 16 × 0.5556 s × 44100 gives 392000 samples, about 8.89 seconds.
        val sampleCount = max(1, (totalBeats * beatSeconds * sampleRate).roundToInt())
        val leadIntervals = intArrayOf(0, 7, 12, 10, 3, 10, 15, 12)
        val chordIntervals = intArrayOf(0, 3, 7, 10)
        val progressionRoots = intArrayOf(0, 5, 3, 7)

        // Bass starts at MIDI 38, twelve semitones below the chord and lead base of 50, and each
        // bar shifts everything by its progression root.
        val bassFrequencies = DoubleArray(BARS) { bar -> midiFrequency(38 + progressionRoots[bar]) }
        val chordVoices = Array(BARS) { bar ->
            DoubleArray(4) { voice ->
                midiFrequency(50 + progressionRoots[bar] + chordIntervals[voice])
            }
        }
        val leadVoices = Array(BARS) { bar ->
            DoubleArray(8) { note ->
                midiFrequency(50 + progressionRoots[bar] + leadIntervals[note])
            }
        }
        val fadeSamples = (sampleRate * 0.018).toInt().coerceAtLeast(1)

        return ShortArray(sampleCount) { index ->
            val time = index / sampleRate.toDouble()
            val beat = time / beatSeconds
            val segment = beat.toInt()
            val beatPosition = beat - segment
            // Example: beat 9.3 gives segment 9, which falls in bar 2.
            val bar = (segment / BEATS_PER_BAR) % BARS
            val bassFrequency = bassFrequencies[bar]

            val bassEnvelope = 0.28 + 0.72 * exp(-beatPosition * 3.2)
            val bass = bassEnvelope * (square(time, bassFrequency, dutyCycle = 0.46) * 0.19)

            val eighth = beat * 2.0
            val eighthSegment = eighth.toInt()
            val eighthPosition = eighth - eighthSegment
            // With eight eighths per bar and eight lead intervals, the lead pattern restarts at
            // each bar.
            val leadStep = eighthSegment % leadIntervals.size
            val leadEnvelope = exp(-eighthPosition * 4.8)
            val lead = leadEnvelope *
                pulse(time, leadVoices[bar][leadStep], dutyCycle = 0.28) * 0.11

            var chord = 0.0
            val chordFrequencies = chordVoices[bar]
            for (voice in chordFrequencies.indices) {
                chord += sin(chordFrequencies[voice] * TWO_PI * time)
            }
            chord = chord / chordFrequencies.size * 0.065

            // Pitch falls from 74 Hz toward 46 Hz over each beat. The phase uses time within the
            // beat, so the tone restarts on every beat and decays quickly.
            val sweep = sin((74.0 - beatPosition * 28.0) * TWO_PI * (beatPosition * beatSeconds)) *
                exp(-beatPosition * 11.0) * 0.22
            val hat = deterministicNoise(index) * exp(-eighthPosition * 24.0) * 0.035

            // Short linear fades at both ends keep the loop click-free.
            val envelopeIn = (index.toDouble() / fadeSamples).coerceIn(0.0, 1.0)
            // Reaches 0 at the last sample, mirroring envelopeIn at the first, so both loop edges
            // fade to silence.
            val envelopeOut = ((sampleCount - 1 - index).toDouble() / fadeSamples).coerceIn(0.0, 1.0)
            val mixed = bass + lead + chord + sweep + hat
            // The ±0.96 limit keeps scaled values near ±31456, inside Short range.
            val ceiling = (mixed * min(envelopeIn, envelopeOut)).coerceIn(-0.96, 0.96)
            (ceiling * Short.MAX_VALUE).roundToInt().toShort()
        }
    }

    private fun midiFrequency(note: Int): Double =
        440.0 * 2.0.pow((note - 69) / 12.0)

    /**
     * Int multiplication wraps on overflow. The low 16 bits (0..65535) divided by 32767.5, minus
     * 1, give a value in -1..1.
     */
    private fun deterministicNoise(index: Int): Double {
        var value = index * 1_103_515_245 + 12_345
        value = value xor (value ushr 16)
        return ((value and 0xffff) / 32_767.5) - 1.0
    }

    /**
     * time × frequency is non-negative, so % 1.0 yields the phase fraction in 0..1, which is
     * compared against the duty cycle.
     */
    private fun square(time: Double, frequency: Double, dutyCycle: Double): Double =
        if (((time * frequency) % 1.0) < dutyCycle) 1.0 else -1.0

    /**
     * Same as square but with a low level of -0.65, giving an asymmetric wave.
     */
    private fun pulse(time: Double, frequency: Double, dutyCycle: Double): Double =
        if (((time * frequency) % 1.0) < dutyCycle) 1.0 else -0.65
}
