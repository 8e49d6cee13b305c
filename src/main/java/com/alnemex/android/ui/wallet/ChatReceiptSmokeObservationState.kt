/*
 * Provides the join keys and payload classification that the smoke observation builder uses.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/**
 * Messages and outbox rows build the same key shape, so a message matches an outbox row with the
 * same conversation and creation time.
 */
internal fun MessageEntity.getLocalKey(): SmokeLocalMessageKey = SmokeLocalMessageKey(conversationId, createdAtMillis)

internal fun OutboxMessageEntity.getLocalKey(): SmokeLocalMessageKey = SmokeLocalMessageKey(conversationId, createdAtMillis)

/**
 * Audio maps to the Voice case, and any kind not listed here falls back to Text.
 */
internal fun ParsedAlneMexChatPayload.getSmokePayloadCase(): ChatReceiptSmokePayloadCase = when (kind) {
    AlneMexChatPayloadKind.Image -> ChatReceiptSmokePayloadCase.Image
    AlneMexChatPayloadKind.Video -> ChatReceiptSmokePayloadCase.Video
    AlneMexChatPayloadKind.Audio -> ChatReceiptSmokePayloadCase.Voice
    AlneMexChatPayloadKind.File -> ChatReceiptSmokePayloadCase.File
    else -> ChatReceiptSmokePayloadCase.Text
}
