/*
 * Seeds the schema version 31 row of chat_overview_migration_state with raw SQL, either fully
 * complete or fully pending. Both use INSERT OR IGNORE, so if a version 31 row already exists it
 * is left as is, and whichever call runs first decides the state.
 */
package com.alnemex.android.db

import androidx.sqlite.db.SupportSQLiteDatabase

internal object AlneMexChatOverviewMigrationStateSql {
    fun markFreshDatabaseComplete(db: SupportSQLiteDatabase) {
        // The timestamp is clamped to at least 1, so it is never 0 or negative.
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        db.execSQL(
            """
            INSERT OR IGNORE INTO chat_overview_migration_state (
              schemaVersion, legacyGroupReadCursorComplete, messageProjectionComplete,
              fastProjectionComplete, groupProjectionComplete, completedAtMillis,
              updatedAtMillis
            ) VALUES (
              31, 1, 1, 1, 1, $now, $now
            )
            """.trimIndent(),
        )
    }

    /**
     * The pending row has every flag 0 and a NULL completion time; only updatedAtMillis is set.
     */
    fun markLegacyDatabasePending(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            INSERT OR IGNORE INTO chat_overview_migration_state (
              schemaVersion, legacyGroupReadCursorComplete, messageProjectionComplete,
              fastProjectionComplete, groupProjectionComplete, completedAtMillis,
              updatedAtMillis
            ) VALUES (
              31, 0, 0, 0, 0, NULL, ${System.currentTimeMillis().coerceAtLeast(1L)}
            )
            """.trimIndent(),
        )
    }
}
