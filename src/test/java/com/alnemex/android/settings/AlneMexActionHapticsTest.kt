/*
 * Checks that AlneMexActionHaptics.perform reads the per-channel strength from
 * AlneMexHapticFeedbackSettingsStore for each call. A channel set to Off must leave the shadow
 * vibrator idle, and a Strong channel must vibrate for Strong.durationMillis.
 */
package com.alnemex.android.settings

import android.os.VibratorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlneMexActionHapticsTest {
    @Test
    fun storedChannelStrengthDecidesVibrationAndOffChannelStaysSilent() {
        val context = RuntimeEnvironment.getApplication()
        val vibrator = context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // Reporting a vibrator present means a missing vibration can only come from the stored
        // settings.
        shadowOf(vibrator).setHasVibrator(true)
        // Only SendButton and Chat are changed; every other channel keeps its default strength.
        AlneMexHapticFeedbackSettingsStore(context).save(
            AlneMexHapticFeedbackSettings()
                .withStrength(AlneMexHapticFeedbackChannel.SendButton, AlneMexHapticFeedbackStrength.Off)
                .withStrength(AlneMexHapticFeedbackChannel.Chat, AlneMexHapticFeedbackStrength.Strong),
        )

        // The send button was switched off in the settings: no vibration.
        AlneMexActionHaptics.perform(context, AlneMexHapticFeedbackChannel.SendButton)
        assertFalse(shadowOf(vibrator).isVibrating)

        AlneMexActionHaptics.perform(context, AlneMexHapticFeedbackChannel.Chat)
        assertTrue(shadowOf(vibrator).isVibrating)
        // The shadow records the duration of the last one-shot vibration, which must equal
        // Strong's duration.
        assertEquals(AlneMexHapticFeedbackStrength.Strong.durationMillis, shadowOf(vibrator).milliseconds)
    }
}
