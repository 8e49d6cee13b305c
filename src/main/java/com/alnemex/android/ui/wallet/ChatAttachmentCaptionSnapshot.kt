/*
 * Caption is the clamped, trimmed draft, or null if empty; draftAfterHandoff clears the draft only
 * if it is unchanged since the handoff.
 */
package com.alnemex.android.ui.wallet

data class ChatAttachmentCaptionSnapshot(
    val draft: String,
) {
    val caption: String?
        get() = alnemexClampChatTextDraft(draft).trim().takeIf { it.isNotEmpty() }

    fun draftAfterHandoff(
        currentDraft: String,
        handedOff: Boolean,
    ): String = if (handedOff && currentDraft == draft) "" else currentDraft
}
