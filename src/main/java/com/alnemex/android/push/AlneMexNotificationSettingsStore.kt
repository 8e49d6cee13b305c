/*
 * Saves and loads AlneMexNotificationSettings in a private SharedPreferences file, writing each
 * enum as its constant name. load rebuilds the object one key at a time, so one missing or
 * unreadable value falls back to its own default without touching the others.
 */
package com.alnemex.android.push

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

class AlneMexNotificationSettingsStore(context: Context) {
    /**
     * Uses the application context, so the store does not keep an Activity alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE,
    )

    fun load(): AlneMexNotificationSettings = AlneMexNotificationSettings(
        vibrationMode = preferences.enumValue(
            key = VibrationModeKey,
            fallback = AlneMexNotificationVibrationMode.OutsideOpenChat,
        ),
        vibrationStrength = preferences.enumValue(
            key = VibrationStrengthKey,
            fallback = AlneMexNotificationVibrationStrength.Light,
        ),
        previewMode = preferences.enumValue(
            key = PreviewModeKey,
            fallback = AlneMexNotificationPreviewMode.Detailed,
        ),
        readReceiptMode = preferences.enumValue(
            key = ReadReceiptModeKey,
            fallback = AlneMexReadReceiptMode.PushOnly,
        ),
    )

    fun save(settings: AlneMexNotificationSettings) {
        // All four values are written in one editor inside
        // WalletV2AdvancedPersistenceGate.withExternalMutation. apply updates memory at once and
        // writes to disk in the background.
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            preferences.edit()
                .putString(VibrationModeKey, settings.vibrationMode.name)
                .putString(VibrationStrengthKey, settings.vibrationStrength.name)
                .putString(PreviewModeKey, settings.previewMode.name)
                .putString(ReadReceiptModeKey, settings.readReceiptMode.name)
                .apply()
        }
    }

    private inline fun <reified T : Enum<T>> SharedPreferences.enumValue(
        key: String,
        fallback: T,
    ): T {
        // A key that was never saved gives the fallback.
        val raw = getString(key, null) ?: return fallback
        // The match is exact and case-sensitive on the constant name. A renamed constant or a
        // stored "detailed" gives the fallback instead of throwing, as valueOf would.
        return enumValues<T>().firstOrNull { it.name == raw } ?: fallback
    }

    private companion object {
        private const val PreferencesName = "alnemex_notification_settings"
        private const val VibrationModeKey = "vibration_mode"
        private const val VibrationStrengthKey = "vibration_strength"
        private const val PreviewModeKey = "preview_mode"
        private const val ReadReceiptModeKey = "read_receipt_mode"
    }
}
