/*
 * Caps chat text drafts at 4000 characters, dropping anything past the limit.
 */
package com.alnemex.android.ui.wallet

internal const val AlneMexChatTextCharacterLimit = 4000

internal fun alnemexClampChatTextDraft(value: String): String =
    if (value.length <= AlneMexChatTextCharacterLimit) {
        value
    } else {
        // For example, a 4005-character draft becomes its first 4000 characters.
        value.take(AlneMexChatTextCharacterLimit)
    }
