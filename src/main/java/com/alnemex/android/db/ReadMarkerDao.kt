/*
 * A Room DAO for per-message read markers keyed by conversation and message id. The Flow queries
 * re-emit whenever the table changes, while listAll and get read once. All lists are ordered by
 * conversation, then message id.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReadMarkerDao {
    @Query("SELECT * FROM read_markers WHERE conversationId = :conversationId ORDER BY messageId ASC")
    fun observeForConversation(conversationId: String): Flow<List<ReadMarkerEntity>>

    @Query("SELECT * FROM read_markers ORDER BY conversationId ASC, messageId ASC")
    fun observeAll(): Flow<List<ReadMarkerEntity>>

    @Query("SELECT * FROM read_markers ORDER BY conversationId ASC, messageId ASC")
    suspend fun listAll(): List<ReadMarkerEntity>

    /**
     * A marker that already exists for the same conversation and message pair is replaced, which
     * overwrites its readAtMillis.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(marker: ReadMarkerEntity)

    @Query("SELECT * FROM read_markers WHERE conversationId = :conversationId AND messageId = :messageId")
    suspend fun get(conversationId: String, messageId: Long): ReadMarkerEntity?

    @Query("DELETE FROM read_markers")
    suspend fun clearAll(): Int
}
