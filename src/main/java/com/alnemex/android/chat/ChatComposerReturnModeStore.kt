/*
 * Persists the chat composer return mode in private shared preferences, stored as the enum name
 * under a versioned key.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences

class ChatComposerReturnModeStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    fun load(): ChatComposerReturnMode {
        // A missing key and an unknown stored name both fall back to Standard.
        return runCatching {
            ChatComposerReturnMode.valueOf(
                preferences.getString(modeKey, null)
                    ?: ChatComposerReturnMode.Standard.name
            )
        }.getOrDefault(ChatComposerReturnMode.Standard)
    }

    fun save(mode: ChatComposerReturnMode) {
        // apply writes asynchronously, so save does not block.
        preferences.edit().putString(modeKey, mode.name).apply()
    }

    private companion object {
        const val preferencesName = "alnemex_chat_composer"
        const val modeKey = "return_mode_v1"
    }
}
