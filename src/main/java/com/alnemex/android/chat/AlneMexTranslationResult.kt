/*
 * Immutable result of one translation call, flagging text returned untranslated by bypass.
 */
package com.alnemex.android.chat

data class AlneMexTranslationResult(
    val translatedText: String,
    val detectedSourceLanguageCode: String?,
    val provider: String?,
    val model: String?,
    val wasBypassed: Boolean = false
)
