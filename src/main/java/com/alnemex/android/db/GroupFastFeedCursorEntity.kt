/*
 * Room entity storing, per group, the last received and last decrypted fast-feed sequence numbers
 * plus acknowledgement retry state. pendingAck is indexed for the pendingAcks query.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "group_fast_feed_cursors",
    indices = [
        Index(value = ["pendingAck"]),
        Index(value = ["updatedAtMillis"]),
    ],
)
data class GroupFastFeedCursorEntity(
    @PrimaryKey
    val groupId: String,
    val lastReceivedSeq: Long,
    val lastDecryptedSeq: Long,
    val pendingAck: Boolean,
    val ackFailureCount: Int,
    val lastAckAttemptAtMillis: Long?,
    val updatedAtMillis: Long,
)
