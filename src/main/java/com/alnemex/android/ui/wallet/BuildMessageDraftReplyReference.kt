/*
 * Builds a message draft's reply reference by passing the replied-to message and its attachment
 * state to the shared persistent-chat snapshot builder.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

/**
 * The builder gets the application context, not the caller's context.
 */
private suspend fun buildMessageDraftReplyReference(
    context: Context,
    replyToSend: MessageEntity,
    replyAttachmentState: AttachmentBubbleState,
): AlneMexReplyReferenceSnapshot =
    buildPersistentChatReplyReferenceSnapshot(
        context = context.applicationContext,
        message = replyToSend,
        attachmentState = replyAttachmentState,
    )
