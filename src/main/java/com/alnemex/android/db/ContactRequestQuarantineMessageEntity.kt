package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The peerAddress/createdAtMillis index serves per-peer lookups. The unique txId index allows at
 * most one row per txId.
 */
@Entity(
    tableName = "contact_request_quarantine_messages",
    indices = [
        Index(value = ["peerAddress", "createdAtMillis"]),
        Index(value = ["txId"], unique = true),
    ],
)
data class ContactRequestQuarantineMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "peerAddress")
    val peerAddress: String,
    @ColumnInfo(name = "conversationId")
    val conversationId: String,
    @ColumnInfo(name = "senderAddress")
    val senderAddress: String,
    @ColumnInfo(name = "txId")
    val txId: String,
    val payload: String,
    @ColumnInfo(name = "payloadType")
    val payloadType: String,
    val direction: String,
    @ColumnInfo(name = "createdAtMillis")
    val createdAtMillis: Long,
    @ColumnInfo(name = "quarantinedAtMillis")
    val quarantinedAtMillis: Long,
)
