package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.MessageEntity

/**
 * The group message as the shared (direct chat) message type that attachment bubbles and voice
 * playback take: conversation "group:<groupId>" and id -(id + 1), which VoicePlaylistItem and
 * sqlAttachmentAction map back to the group row id.
 */
internal fun GroupMessageEntity.toSharedGroupMediaMessage(): MessageEntity =
    MessageEntity(
        id = -id - 1L,
        conversationId = "group:$groupId",
        senderAddress = senderAddress,
        payload = payload,
        payloadType = payloadType,
        direction = direction,
        txId = txId,
        createdAtMillis = createdAtMillis,
    )
