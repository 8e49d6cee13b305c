/*
 * Checks the summary text of the haptic settings. When every channel shares one strength, the
 * summary is just that strength's name. When strengths differ, each channel is listed as "name:
 * strength", joined by " · " in the order SendButton, Chat, General.
 */
package com.alnemex.android.settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlneMexHapticFeedbackSettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun summaryNamesOneStrengthOrEachChannelsStrengthInOrder() {
        assertEquals("Leicht", AlneMexHapticFeedbackSettings().summary(context))
        val mixed = AlneMexHapticFeedbackSettings()
            .withStrength(AlneMexHapticFeedbackChannel.SendButton, AlneMexHapticFeedbackStrength.Strong)
            .withStrength(AlneMexHapticFeedbackChannel.General, AlneMexHapticFeedbackStrength.Off)
        // Chat was never changed, so it shows the default strength.
        assertEquals("Senden: Stark · Chat: Leicht · Allgemein: Aus", mixed.summary(context))
    }
}
