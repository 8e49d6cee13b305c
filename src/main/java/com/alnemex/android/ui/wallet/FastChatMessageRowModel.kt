/*
 * Bundles one fast message with its optional attachment and bubble state, a wrapped chat row
 * model, its direction and ready-made display strings for one chat row.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity

data class FastChatMessageRowModel(
    val fastMessage: FastMessageEntity,
    val attachment: FastAttachmentEntity?,
    val messageModel: ChatMessageRowModel,
    val attachmentState: AttachmentBubbleState?,
    val isOutbound: Boolean,
    val title: String,
    val bodyText: String,
    val statusLabel: String,
    val detailLabel: String,
    val markerLabel: String = "F",
)
