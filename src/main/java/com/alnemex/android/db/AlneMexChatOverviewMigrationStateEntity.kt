/*
 * Room row recording, per schema version, which chat overview migration steps are done, when all
 * finished (nullable) and when it last changed.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_overview_migration_state")
data class AlneMexChatOverviewMigrationStateEntity(
    @PrimaryKey val schemaVersion: Int,
    val legacyGroupReadCursorComplete: Boolean,
    val messageProjectionComplete: Boolean,
    val fastProjectionComplete: Boolean,
    val groupProjectionComplete: Boolean,
    val completedAtMillis: Long?,
    val updatedAtMillis: Long,
)
