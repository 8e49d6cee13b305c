package com.alnemex.android.ui.wallet

/**
 * Equality compares both the conversation id and the translated text.
 */
private data class ReviewedOutgoingTranslationDraft(
    val conversationId: String,
    val translatedText: String
)
