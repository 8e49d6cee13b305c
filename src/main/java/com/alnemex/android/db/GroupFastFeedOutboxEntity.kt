package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique (groupId, eventId) index makes a repeated event's insertIgnore return -1 rather than
 * adding a second row.
 */
@Entity(
    tableName = "group_fast_feed_outbox",
    indices = [
        Index(value = ["groupId", "eventId"], unique = true),
        Index("status"),
        Index("nextAttemptAtMillis"),
    ],
)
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
