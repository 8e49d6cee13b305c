package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The createdAtMillis index backs the newest-first ordering used by the DAO reads and by prune.
 */
@Entity(
    tableName = "diagnostic_logs",
    indices = [
        Index(value = ["createdAtMillis"]),
        Index(value = ["category"]),
        Index(value = ["conversationId"]),
    ],
)
data class DiagnosticLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val createdAtMillis: Long,
    val level: String,
    val category: String,
    val event: String,
    val conversationId: String?,
    val messageId: Long?,
    val txId: String?,
    val details: String?,
)
