/*
 * Bundles a displayed message with one attachment's source kind, id and revision, plus its stored
 * presentation row and parsed payload. The extension builds the fullscreen gallery identity from
 * those three source fields.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

data class SqlAttachmentActionDescriptor(
    val message: MessageEntity,
    val sourceKind: String,
    val sourceId: String,
    val sourceRevision: String,
    val presentation: TimelinePayloadPresentationEntity,
    val payload: ParsedAlneMexChatPayload,
)

/** The fullscreen gallery identity of the attachment this action targets. */
internal val SqlAttachmentActionDescriptor.fullscreenIdentity: FullscreenSqlMediaIdentity
    get() = FullscreenSqlMediaIdentity(sourceKind, sourceId, sourceRevision)
