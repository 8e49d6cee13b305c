/*
 * Holds one receipt per targetTxId, with conversationId indexed for per-conversation reads and
 * deletes but not bound to any conversation by a foreign key.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "message_receipts",
    indices = [
        Index(value = ["conversationId"]),
    ],
)
data class MessageReceiptEntity(
    @PrimaryKey val targetTxId: String,
    val conversationId: String,
    val peerAddress: String,
    val state: String,
    val sourceTxId: String,
    val updatedAtMillis: Long,
    val receivedAtLocalMillis: Long
)
