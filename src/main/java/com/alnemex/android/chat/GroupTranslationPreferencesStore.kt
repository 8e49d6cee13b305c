/*
 * Keeps each group's translation settings as a JSON string in private SharedPreferences, under one
 * key per group. load parses and normalizes the stored string. save normalizes first, writes that
 * form, and returns it, so callers and storage agree.
 */
package com.alnemex.android.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class GroupTranslationPreferencesStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(groupId: String): GroupTranslationPreferences {
        // A group that has never been saved gets the defaults.
        val raw = prefs.getString(keyFor(groupId), null) ?: return GroupTranslationPreferences()
        return try {
            val json = JSONObject(raw)
            GroupTranslationPreferences(
                targetLanguageCode = json.optString("targetLanguageCode").normalizedLanguageCodeOrNull(),
                autoTranslateOutgoing = json.optBoolean("autoTranslateOutgoing", false),
                showOriginalAlongsideTranslation = json.optBoolean("showOriginalAlongsideTranslation", true),
            ).normalized
        } catch (_: Throwable) {
            // Malformed JSON or any other failure while reading falls back to defaults instead of
            // throwing.
            GroupTranslationPreferences()
        }
    }

    fun save(
        groupId: String,
        preferences: GroupTranslationPreferences,
    ): GroupTranslationPreferences {
        val normalized = preferences.normalized
        // apply commits the write asynchronously, so the returned value is available before the
        // write reaches disk.
        prefs.edit()
            .putString(
                keyFor(groupId),
                JSONObject()
                    .put("targetLanguageCode", normalized.targetLanguageCode)
                    .put("autoTranslateOutgoing", normalized.autoTranslateOutgoing)
                    .put("showOriginalAlongsideTranslation", normalized.showOriginalAlongsideTranslation)
                    .toString(),
            )
            .apply()
        return normalized
    }

    companion object {
        private const val prefsName = "alnemex_group_translation_preferences"

        private fun keyFor(groupId: String): String {
            // The id is trimmed and lowercased, so " Team" and "team" share one entry.
            return "group_translation:${groupId.trim().lowercase()}"
        }
    }
}
