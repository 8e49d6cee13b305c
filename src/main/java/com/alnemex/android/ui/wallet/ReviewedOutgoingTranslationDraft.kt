/*
 * Holds translated outgoing text together with the conversation it belongs to.
 */
package com.alnemex.android.ui.wallet

internal data class ReviewedOutgoingTranslationDraft(
    val conversationId: String,
    val translatedText: String
)
