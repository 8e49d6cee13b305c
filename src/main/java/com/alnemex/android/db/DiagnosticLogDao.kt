/*
 * Room queries over diagnostic_logs that read the newest rows first, ordered by createdAtMillis
 * and then by id, and that insert, clear and prune rows.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DiagnosticLogDao {
    /**
     * Emits a fresh list whenever the table changes. listRecent below runs the same query once.
     */
    @Query("SELECT * FROM diagnostic_logs ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<DiagnosticLogEntity>>

    @Query("SELECT * FROM diagnostic_logs ORDER BY createdAtMillis DESC, id DESC LIMIT :limit")
    suspend fun listRecent(limit: Int): List<DiagnosticLogEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: DiagnosticLogEntity): Long

    @Query("DELETE FROM diagnostic_logs")
    suspend fun clear()

    /**
     * Deletes every row outside the keepLatest newest, using the same ordering as the reads. With
     * keepLatest 500 and 503 rows, the three oldest are deleted. Returns the number of rows
     * deleted.
     */
    @Query(
        """
        DELETE FROM diagnostic_logs
        WHERE id NOT IN (
            SELECT id FROM diagnostic_logs
            ORDER BY createdAtMillis DESC, id DESC
            LIMIT :keepLatest
        )
        """,
    )
    suspend fun prune(keepLatest: Int): Int
}
