/*
 * Pairs a conversation's message and attachment lists, each defaulting to empty when omitted.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity

internal data class FastConversationRoomSnapshot(
    val messages: List<FastMessageEntity> = emptyList(),
    val attachments: List<FastAttachmentEntity> = emptyList(),
)
