/*
 * Merges global translation defaults with one contact's preferences into a single resolved set of
 * settings. When the contact uses global defaults, all six values come from the global defaults;
 * otherwise the contact's own values are kept. Language codes are then normalized through the
 * catalog. Each flag is forced off unless the feature is enabled globally and its direction has a
 * usable language code.
 */
package com.alnemex.android.chat

data class ResolvedContactTranslationSettings(
    val outgoingTargetLanguageCode: String?,
    val incomingDisplayLanguageCode: String?,
    val autoTranslateOutgoing: Boolean,
    val autoTranslateIncoming: Boolean,
    val reviewBeforeSendingTranslation: Boolean,
    val showOriginalAlongsideTranslation: Boolean,
) {
    companion object {
        fun from(
            global: ChatTranslationSettings,
            contact: ContactTranslationPreferences,
        ): ResolvedContactTranslationSettings {
            // copy keeps the contact's remaining fields and replaces only the six translation
            // values with the global defaults.
            val effective = if (contact.usesGlobalDefaults) {
                contact.copy(
                    outgoingTargetLanguageCode = global.defaults.outgoingTargetLanguageCode,
                    incomingDisplayLanguageCode = global.defaults.incomingDisplayLanguageCode,
                    autoTranslateOutgoing = global.defaults.autoTranslateOutgoing,
                    autoTranslateIncoming = global.defaults.autoTranslateIncoming,
                    reviewBeforeSendingTranslation = global.defaults.reviewBeforeSendingTranslation,
                    showOriginalAlongsideTranslation = global.defaults.showOriginalAlongsideTranslation,
                )
            } else {
                contact
            }
            // Normalization can turn blank or malformed input into null, for example "off" or
            // "x!", and a null code then switches off the flags that depend on it.
            val normalizedOutgoing = effective.outgoingTargetLanguageCode.normalizedLanguageCodeOrNull()
            val normalizedIncoming = effective.incomingDisplayLanguageCode.normalizedLanguageCodeOrNull()
            // Outgoing flags depend on the outgoing code and incoming flags on the incoming one.
            // Example: featureEnabled true, autoTranslateIncoming true and incoming code " "
            // resolves autoTranslateIncoming to false, because the code normalizes to null.
            return ResolvedContactTranslationSettings(
                outgoingTargetLanguageCode = normalizedOutgoing,
                incomingDisplayLanguageCode = normalizedIncoming,
                autoTranslateOutgoing = global.featureEnabled && effective.autoTranslateOutgoing && normalizedOutgoing != null,
                autoTranslateIncoming = global.featureEnabled && effective.autoTranslateIncoming && normalizedIncoming != null,
                reviewBeforeSendingTranslation = global.featureEnabled && effective.reviewBeforeSendingTranslation && normalizedOutgoing != null,
                showOriginalAlongsideTranslation = global.featureEnabled && effective.showOriginalAlongsideTranslation && normalizedIncoming != null,
            )
        }
    }
}
