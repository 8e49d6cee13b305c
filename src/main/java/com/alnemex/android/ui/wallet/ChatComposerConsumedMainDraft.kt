/*
 * Value-compared snapshot of an owner's draft text, generation and attachment draft id.
 */
package com.alnemex.android.ui.wallet

data class ChatComposerConsumedMainDraft(
    val ownerKey: String,
    val generation: Long,
    val text: String,
    val attachmentDraftId: String,
)
