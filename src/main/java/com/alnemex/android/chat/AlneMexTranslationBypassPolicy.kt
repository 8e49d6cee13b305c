/*
 * Skips translation when the text is exactly one emoji grapheme, using the chat emoji presentation
 * check.
 */
package com.alnemex.android.chat

import com.alnemex.android.ui.wallet.ChatEmojiPresentationPolicy

object AlneMexTranslationBypassPolicy {
    fun shouldBypass(text: String): Boolean {
        return ChatEmojiPresentationPolicy.isSingleEmojiGrapheme(text)
    }
}
