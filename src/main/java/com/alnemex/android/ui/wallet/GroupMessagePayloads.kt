/*
 * Builds the payload strings for reactions, edits and replies to group messages, each through
 * AlneMexChatPayload with the target message's id. Every builder resolves that id the same way.
 * The reaction, edit and plain-reply builders throw IllegalStateException when a message has no
 * usable id, while the snapshot builder returns null instead.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

/** A group message is addressed by its group message id, else by its transaction id. */
private fun GroupMessageEntity.payloadTargetId(): String? =
    groupMessageId?.trim()?.takeIf { it.isNotEmpty() } ?: txId?.trim()?.takeIf { it.isNotEmpty() }

internal fun buildGroupReactionPayload(targetMessage: GroupMessageEntity, emoji: String, operation: String): String =
    AlneMexChatPayload.buildReactionPayload(
        targetTxId = targetMessage.payloadTargetId() ?: error("Group message has no id."),
        emoji = emoji,
        operation = operation,
    )

internal fun buildGroupEditPayload(message: GroupMessageEntity, editedText: String, senderAddress: String): String =
    AlneMexChatPayload.buildEditPayload(
        targetTxId = message.payloadTargetId() ?: error("Group message has no id."),
        text = editedText,
        actorAddress = senderAddress,
    )

/** The quoted part of a reply: the target's id, preview text, sender and time. Null without a target id. */
internal fun buildPersistentGroupReplyReferenceSnapshot(
    context: Context,
    replyToSend: GroupMessageEntity?,
): AlneMexReplyReferenceSnapshot? {
    // A missing reply target and a target without an id both yield null. The return nested in the
    // constructor arguments leaves the function before any snapshot is built.
    val target = replyToSend ?: return null
    return AlneMexReplyReferenceSnapshot(
        targetTxId = target.payloadTargetId() ?: return null,
        quotedText = target.overviewPreviewText,
        quotedSenderAddress = target.senderAddress,
        quotedCreatedAtMillis = target.createdAtMillis,
    )
}

/**
 * A snapshot, when given, takes precedence and sends its quoted fields. Only without one is the
 * plain reply built, carrying just the target id, which must then exist.
 */
internal fun buildGroupReplyPayload(
    replyToSend: GroupMessageEntity,
    replyText: String,
    replyReferenceSnapshot: AlneMexReplyReferenceSnapshot?,
): String = replyReferenceSnapshot?.let { AlneMexChatPayload.buildOutgoingReplyPayload(it, replyText) }
    ?: AlneMexChatPayload.buildReplyPayload(
        targetTxId = replyToSend.payloadTargetId() ?: error("Group message has no id."),
        text = replyText,
    )
