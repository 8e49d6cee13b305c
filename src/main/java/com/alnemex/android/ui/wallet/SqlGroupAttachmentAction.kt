package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/**
 * Bundles a group message with its presentation and parsed payload.
 */
internal data class SqlGroupAttachmentAction(
    val message: GroupMessageEntity,
    val presentation: TimelinePayloadPresentationEntity,
    val payload: ParsedAlneMexChatPayload,
)
