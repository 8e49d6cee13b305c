/*
 * Holds outgoing text, its translation, target language code and review flag.
 */
package com.alnemex.android.chat

data class OutgoingChatTranslation(
    val originalText: String,
    val translatedText: String,
    val targetLanguageCode: String,
    val reviewBeforeSending: Boolean,
)
