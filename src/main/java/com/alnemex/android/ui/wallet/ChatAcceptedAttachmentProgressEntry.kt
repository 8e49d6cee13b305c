/*
 * Pairs an upload progress model with the wallet provenance that owns it.
 */
package com.alnemex.android.ui.wallet

data class ChatAcceptedAttachmentProgressEntry(
    val model: ChatUploadProgressModel,
    val walletProvenance: ChatWalletProvenance
)
