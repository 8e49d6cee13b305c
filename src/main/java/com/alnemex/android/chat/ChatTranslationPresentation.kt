/*
 * Pairs original and translated message text with language codes and a display flag.
 */
package com.alnemex.android.chat

data class ChatTranslationPresentation(
    val originalText: String,
    val translatedText: String,
    val targetLanguageCode: String,
    val detectedSourceLanguageCode: String?,
    val showOriginalAlongsideTranslation: Boolean,
)
