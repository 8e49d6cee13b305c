/*
 * Carries the owner key, request id and wallet activation generation for one attachment send, plus
 * an optional consumed main draft.
 */
package com.alnemex.android.ui.wallet

internal data class ChatComposerAttachmentSendRequest(
    val ownerKey: String,
    val requestId: String,
    val walletActivationGeneration: Long,
    val consumedMainDraft: ChatComposerConsumedMainDraft? = null,
)
