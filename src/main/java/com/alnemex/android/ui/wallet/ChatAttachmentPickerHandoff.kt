/*
 * Carries what an attachment picker needs to resume sending: the conversation, caption draft,
 * wallet provenance and optional reply target.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

data class ChatAttachmentPickerHandoff(
    val conversation: ConversationEntity,
    val captionSnapshot: ChatAttachmentCaptionSnapshot,
    val walletProvenance: ChatWalletProvenance,
    val replySnapshot: AlneMexReplyReferenceSnapshot?,
)
