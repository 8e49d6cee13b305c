/*
 * Per-contact translation settings; they follow the global defaults and have no language codes
 * unless set, with auto-translation off both ways.
 */
package com.alnemex.android.chat

data class ContactTranslationPreferences(
    val usesGlobalDefaults: Boolean = true,
    val outgoingTargetLanguageCode: String? = null,
    val incomingDisplayLanguageCode: String? = null,
    val autoTranslateOutgoing: Boolean = false,
    val reviewBeforeSendingTranslation: Boolean = false,
    val autoTranslateIncoming: Boolean = false,
    val showOriginalAlongsideTranslation: Boolean = true,
)
