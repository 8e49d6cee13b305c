package com.alnemex.android.ui.wallet

/**
 * Flat low bars shown while a voice note has no measured levels.
 */
val alneMexFallbackVoiceWaveformBars: List<Float> = List(32) { 0.18f }

/**
 * Keeps finite levels clamped to 0..1, at most 256 bars; null when none are left.
 */
internal fun sanitizeVoiceWaveformBars(bars: List<Float>?): List<Float>? =
    bars?.filter(Float::isFinite)?.map { it.coerceIn(0f, 1f) }?.take(256)?.takeIf { it.isNotEmpty() }
