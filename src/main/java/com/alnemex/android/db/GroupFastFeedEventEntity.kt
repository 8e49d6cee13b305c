/*
 * Room entity holding one raw fast-feed event per groupId and eventId, with its server sequence
 * and JSON payload. decryptedAtMillis stays null until the event is decrypted, and the DAO's
 * pending queries rely on that.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "group_fast_feed_events",
    primaryKeys = ["groupId", "eventId"],
    indices = [
        Index(value = ["groupId", "serverSeq"]),
        Index(value = ["groupId", "decryptedAtMillis", "serverSeq"]),
        Index(value = ["receivedAtMillis"]),
    ],
)
data class GroupFastFeedEventEntity(
    val groupId: String,
    val eventId: String,
    val serverSeq: Long,
    val rawJson: String,
    val receivedAtMillis: Long,
    val decryptedAtMillis: Long?,
    val updatedAtMillis: Long,
)
