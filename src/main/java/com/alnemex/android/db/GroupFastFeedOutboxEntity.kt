/*
 * Defines the outbox table: one row per event to send, with its JSON payload, status, attempt
 * count and retry schedule.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "group_fast_feed_outbox",
    indices = [
        Index(value = ["status", "nextAttemptAtMillis"]),
        Index(value = ["status", "nextAttemptAtMillis", "createdAtMillis", "id"]),
        Index(value = ["groupId", "status"]),
        Index(value = ["groupId", "nextAttemptAtMillis", "createdAtMillis", "id"]),
        Index(value = ["eventId"], unique = true),
    ],
)
/**
 * An id of 0 lets Room assign the next autoincrement value on insert; eventId is unique across all
 * groups.
 */
data class GroupFastFeedOutboxEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val groupId: String,
    val eventId: String,
    val clientLastKnownSeq: Long?,
    val eventJson: String,
    val status: String,
    val attemptCount: Int,
    val createdAtMillis: Long,
    val nextAttemptAtMillis: Long,
    val lastAttemptAtMillis: Long?,
    val lastError: String?,
)
