/*
 * Stores the three presence toggles in a private shared-preferences file and rebuilds them on
 * read. `load` reads each key with a default of true, so before any save it returns the same
 * values as `AlneMexPresenceSettings()`. `save` writes all three fields in one editor, run inside
 * the block given to `WalletV2AdvancedPersistenceGate.withExternalMutation`.
 */
package com.alnemex.android.push

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate

class AlneMexPresenceSettingsStore(context: Context) {
    private companion object {
        private const val sendActivityStatusKey = "send_activity_status"
        private const val sendTypingStatusKey = "send_typing_status"
        private const val showTypingStatusKey = "show_typing_status"
    }

    /**
     * Uses the application context, so the store does not hold a reference to an Activity.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("alnemex_presence_settings", Context.MODE_PRIVATE)

    /**
     * A missing key reads as true, so a fresh install loads all three as true.
     */
    fun load(): AlneMexPresenceSettings =
        AlneMexPresenceSettings(
            sendActivityStatus = preferences.getBoolean(sendActivityStatusKey, true),
            sendTypingStatus = preferences.getBoolean(sendTypingStatusKey, true),
            showTypingStatus = preferences.getBoolean(showTypingStatusKey, true),
        )

    fun save(settings: AlneMexPresenceSettings) {
        // `apply()` updates the in-memory preferences at once and writes to disk in the
        // background, so a `load` right after `save` sees the new values.
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            preferences.edit()
                .putBoolean(sendActivityStatusKey, settings.sendActivityStatus)
                .putBoolean(sendTypingStatusKey, settings.sendTypingStatus)
                .putBoolean(showTypingStatusKey, settings.showTypingStatus)
                .apply()
        }
    }
}
