/*
 * Holds one emoji string together with its keyword text.
 */
package com.alnemex.android.ui.wallet

private data class ChatEmojiOption(
    val emoji: String,
    val keywords: String
)
