/*
 * Defines the haptic strength levels, each with a label, a vibration duration in milliseconds and
 * an amplitude. Off has zero values and is skipped before any vibration.
 */
package com.alnemex.android.settings

import android.content.Context

import com.alnemex.android.R

enum class AlneMexHapticFeedbackStrength(
    private val labelRes: Int,
    val durationMillis: Long,
    val amplitude: Int,
) {
    Off(R.string.common_off, durationMillis = 0L, amplitude = 0),
    Light(R.string.common_light, durationMillis = 18L, amplitude = 68),
    Medium(R.string.common_medium, durationMillis = 22L, amplitude = 95),
    Strong(R.string.common_strong, durationMillis = 34L, amplitude = 170);

    fun label(context: Context): String = context.getString(labelRes)
}
