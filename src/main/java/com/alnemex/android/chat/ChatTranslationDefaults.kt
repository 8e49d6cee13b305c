/*
 * Holds per-chat translation preferences. The normalized copy turns off each auto-translate,
 * review and show-original flag unless the language code it relies on survives
 * normalizedLanguageCodeOrNull.
 */
package com.alnemex.android.chat

data class ChatTranslationDefaults(
    val outgoingTargetLanguageCode: String? = null,
    val incomingDisplayLanguageCode: String? = null,
    val autoTranslateOutgoing: Boolean = false,
    val autoTranslateIncoming: Boolean = false,
    val reviewBeforeSendingTranslation: Boolean = true,
    val showOriginalAlongsideTranslation: Boolean = true,
) {
    /**
     * The flags are tested against the raw codes after normalizing them. For example,
     * autoTranslateOutgoing=true with a code that normalizes to null gives
     * autoTranslateOutgoing=false and also reviewBeforeSendingTranslation=false.
     */
    val normalized: ChatTranslationDefaults
        get() = copy(
            outgoingTargetLanguageCode = outgoingTargetLanguageCode.normalizedLanguageCodeOrNull(),
            incomingDisplayLanguageCode = incomingDisplayLanguageCode.normalizedLanguageCodeOrNull(),
            autoTranslateOutgoing = autoTranslateOutgoing && outgoingTargetLanguageCode.normalizedLanguageCodeOrNull() != null,
            autoTranslateIncoming = autoTranslateIncoming && incomingDisplayLanguageCode.normalizedLanguageCodeOrNull() != null,
            reviewBeforeSendingTranslation = reviewBeforeSendingTranslation && autoTranslateOutgoing && outgoingTargetLanguageCode.normalizedLanguageCodeOrNull() != null,
            showOriginalAlongsideTranslation = showOriginalAlongsideTranslation && incomingDisplayLanguageCode.normalizedLanguageCodeOrNull() != null,
        )
}
