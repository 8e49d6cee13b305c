/*
 * Plays one short vibration whose duration and amplitude come from a strength level, taken from
 * the override or from the stored setting for the given channel.
 */
package com.alnemex.android.settings

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object AlneMexActionHaptics {
    fun perform(
        context: Context,
        channel: AlneMexHapticFeedbackChannel = AlneMexHapticFeedbackChannel.General,
        overrideStrength: AlneMexHapticFeedbackStrength? = null,
    ) {
        val appContext = context.applicationContext
        // Settings are read from preferences on every call unless an override is passed.
        val strength = overrideStrength ?: AlneMexHapticFeedbackSettingsStore(appContext).load().strengthFor(channel)
        if (strength == AlneMexHapticFeedbackStrength.Off) return
        // From API S the vibrator comes through VibratorManager; a missing service or vibrator
        // ends the call silently.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Vibrator::class.java)
        } ?: return
        if (!vibrator.hasVibrator()) return

        vibrator.vibrate(
            VibrationEffect.createOneShot(
                strength.durationMillis,
                strength.amplitude.coerceIn(1, 255),
            ),
        )
    }
}
