/*
 * Persists ChatTranslationSettings as a single JSON string in private SharedPreferences and
 * rebuilds it on load. Settings are normalized on both paths: save writes the normalized form and
 * returns it, and load normalizes after parsing. The key names in toJson must match the ones that
 * load and parseDefaults read, or the values fall back to their defaults.
 */
package com.alnemex.android.chat

import android.content.Context
import org.json.JSONObject

class ChatTranslationSettingsStore(context: Context) {
    /**
     * Using applicationContext keeps the store from holding on to whatever Context was passed in,
     * such as an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): ChatTranslationSettings {
        // When nothing has been saved yet, the defaults are returned without any JSON parsing.
        val jsonText = prefs.getString(settingsKey, null) ?: return ChatTranslationSettings()
        // Any exception, from malformed JSON or from normalization, discards the whole stored
        // value rather than only the bad field.
        return runCatching {
            val json = JSONObject(jsonText)
            ChatTranslationSettings(
                featureEnabled = json.optBoolean("featureEnabled", false),
                firstUseNoticeAcceptedVersion = json.optInt("firstUseNoticeAcceptedVersion", 0),
                defaults = parseDefaults(json.optJSONObject("defaults")),
                transportMode = ChatTranslationTransportMode.fromWireValue(json.optString("transportMode")),
                serviceUrl = json.optString("serviceUrl", ChatTranslationSettings.defaultServiceUrl),
                openClawContactAddress = json.optString(
                    "openClawContactAddress",
                    ChatTranslationSettings.defaultOpenClawContactAddress
                )
            ).normalized
        }.getOrElse {
            ChatTranslationSettings()
        }
    }

    fun save(settings: ChatTranslationSettings): ChatTranslationSettings {
        val normalized = settings.normalized
        // apply commits the write asynchronously, so the returned value is the normalized settings
        // and does not confirm that the disk write succeeded.
        prefs.edit()
            .putString(settingsKey, normalized.toJson().toString())
            .apply()
        return normalized
    }

    /**
     * Review-before-sending and show-original default to true when absent, and both auto-translate
     * flags default to false. If normalized yields null, the plain defaults are used instead.
     */
    private fun parseDefaults(json: JSONObject?): ChatTranslationDefaults {
        if (json == null) return ChatTranslationDefaults()
        return ChatTranslationDefaults(
            outgoingTargetLanguageCode = json.optString("outgoingTargetLanguageCode").normalizedLanguageCodeOrNull(),
            incomingDisplayLanguageCode = json.optString("incomingDisplayLanguageCode").normalizedLanguageCodeOrNull(),
            autoTranslateOutgoing = json.optBoolean("autoTranslateOutgoing", false),
            autoTranslateIncoming = json.optBoolean("autoTranslateIncoming", false),
            reviewBeforeSendingTranslation = json.optBoolean("reviewBeforeSendingTranslation", true),
            showOriginalAlongsideTranslation = json.optBoolean("showOriginalAlongsideTranslation", true)
        ).normalized ?: ChatTranslationDefaults()
    }

    /**
     * Putting a null language code through org.json removes that key, so unset codes are simply
     * absent from the saved JSON.
     */
    private fun ChatTranslationSettings.toJson(): JSONObject {
        return JSONObject()
            .put("featureEnabled", featureEnabled)
            .put("firstUseNoticeAcceptedVersion", firstUseNoticeAcceptedVersion)
            .put("transportMode", transportMode.wireValue)
            .put("serviceUrl", serviceUrl)
            .put("openClawContactAddress", openClawContactAddress)
            .put(
                "defaults",
                JSONObject()
                    .put("outgoingTargetLanguageCode", defaults.outgoingTargetLanguageCode)
                    .put("incomingDisplayLanguageCode", defaults.incomingDisplayLanguageCode)
                    .put("autoTranslateOutgoing", defaults.autoTranslateOutgoing)
                    .put("autoTranslateIncoming", defaults.autoTranslateIncoming)
                    .put("reviewBeforeSendingTranslation", defaults.reviewBeforeSendingTranslation)
                    .put("showOriginalAlongsideTranslation", defaults.showOriginalAlongsideTranslation)
            )
    }

    companion object {
        private const val prefsName = "alnemex_chat_translation_settings"
        /**
         * Renaming this key or prefsName would leave earlier saves unread, and load would then
         * return defaults.
         */
        private const val settingsKey = "settings_v1"
    }
}
