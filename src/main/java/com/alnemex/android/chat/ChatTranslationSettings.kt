/*
 * Holds the chat translation settings as an immutable value with a default for every field. It
 * also derives a normalized copy, in which a blank service URL or contact address falls back to
 * its default and the nested defaults are normalized too. ChatTranslationSettingsStore normalizes
 * settings before saving them and after loading them.
 */
package com.alnemex.android.chat

import java.util.Locale

data class ChatTranslationSettings(
    val featureEnabled: Boolean = false,
    val firstUseNoticeAcceptedVersion: Int = 0,
    val defaults: ChatTranslationDefaults = ChatTranslationDefaults(),
    val transportMode: ChatTranslationTransportMode = ChatTranslationTransportMode.GrokService,
    val serviceUrl: String = defaultServiceUrl,
    val openClawContactAddress: String = defaultOpenClawContactAddress
) {
    /**
     * This is true once the accepted version reaches currentFirstUseNoticeVersion: for example, 0
     * gives false, while 1 or higher gives true.
     */
    val hasAcceptedCurrentNotice: Boolean
        get() = firstUseNoticeAcceptedVersion >= currentFirstUseNoticeVersion

    // The feature stays off until the current first-use notice has been accepted.
    val normalized: ChatTranslationSettings
        get() {
            val normalizedServiceUrl = serviceUrl.trim().ifBlank { defaultServiceUrl }
            // Lowercasing with Locale.US keeps the result the same whatever the device locale is.
            val normalizedOpenClawAddress = openClawContactAddress
                .trim()
                .lowercase(Locale.US)
                .ifBlank { defaultOpenClawContactAddress }
            return copy(
                featureEnabled = featureEnabled && hasAcceptedCurrentNotice,
                defaults = defaults.normalized,
                serviceUrl = normalizedServiceUrl,
                openClawContactAddress = normalizedOpenClawAddress
            )
        }

    companion object {
        /**
         * If this is raised above a stored accepted version, normalized switches the feature off
         * again until the new notice is accepted.
         */
        const val currentFirstUseNoticeVersion = 1
        const val defaultServiceUrl = "https://translation-service.example/api/translation/v1/translate"
        const val defaultOpenClawContactAddress =
            "kaspa:qqexampleexampleexampleexampleexampleexampleexampleexampleex"
    }
}
