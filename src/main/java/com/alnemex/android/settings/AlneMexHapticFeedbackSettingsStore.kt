/*
 * Reads and writes the per-channel haptic strengths in private shared preferences, storing each
 * one as its enum name. load falls back from the channel key to the legacy single key and then to
 * Light. save writes every channel key and also copies the general strength into the legacy key.
 */
package com.alnemex.android.settings

import android.content.Context

class AlneMexHapticFeedbackSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): AlneMexHapticFeedbackSettings {
        // Older versions stored a single strength for every channel; use it when a per-channel value is missing.
        val legacyStrength = readStrength(strengthKey)
        return AlneMexHapticFeedbackSettings(
            sendButtonStrength = readStrength(sendButtonStrengthKey) ?: legacyStrength ?: AlneMexHapticFeedbackStrength.Light,
            chatStrength = readStrength(chatStrengthKey) ?: legacyStrength ?: AlneMexHapticFeedbackStrength.Light,
            generalStrength = readStrength(generalStrengthKey) ?: legacyStrength ?: AlneMexHapticFeedbackStrength.Light,
        )
    }

    fun save(settings: AlneMexHapticFeedbackSettings) {
        prefs.edit()
            .putString(sendButtonStrengthKey, settings.sendButtonStrength.name)
            .putString(chatStrengthKey, settings.chatStrength.name)
            .putString(generalStrengthKey, settings.generalStrength.name)
            .putString(strengthKey, settings.generalStrength.name)
            .apply()
    }

    private fun readStrength(key: String): AlneMexHapticFeedbackStrength? {
        val storedValue = prefs.getString(key, null) ?: return null
        // An unknown or renamed name yields null and falls through to the legacy value or Light
        // instead of throwing as valueOf would.
        return AlneMexHapticFeedbackStrength.entries.firstOrNull { it.name == storedValue }
    }

    private companion object {
        const val prefsName = "alnemex_haptic_feedback_settings_v1"
        const val strengthKey = "strength"
        const val sendButtonStrengthKey = "send_button_strength_v2"
        const val chatStrengthKey = "chat_strength_v2"
        const val generalStrengthKey = "general_strength_v2"
    }
}
