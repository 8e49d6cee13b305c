package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * tx_id is unique, so at most one quarantined row exists per transaction id. The composite index
 * covers lookups by peer_address together with created_at_millis.
 */
@Entity(
    tableName = "contact_request_quarantine_messages",
    indices = [
        Index(value = ["peer_address", "created_at_millis"]),
        Index(value = ["tx_id"], unique = true),
    ],
)
data class ContactRequestQuarantineMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "peer_address")
    val peerAddress: String,
    @ColumnInfo(name = "conversation_id")
    val conversationId: String,
    @ColumnInfo(name = "sender_address")
    val senderAddress: String,
    @ColumnInfo(name = "tx_id")
    val txId: String,
    val payload: String,
    @ColumnInfo(name = "payload_type")
    val payloadType: String,
    val direction: String,
    @ColumnInfo(name = "created_at_millis")
    val createdAtMillis: Long,
    @ColumnInfo(name = "quarantined_at_millis")
    val quarantinedAtMillis: Long,
)
