package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupParticipantDao {
    /**
     * Room re-emits the list whenever group_participants changes, least recently updated first.
     */
    @Query("SELECT * FROM group_participants WHERE groupId = :groupId ORDER BY updatedAtMillis ASC")
    fun observeParticipants(groupId: String): Flow<List<GroupParticipantEntity>>

    @Query("SELECT * FROM group_participants WHERE groupId = :groupId ORDER BY updatedAtMillis ASC")
    suspend fun listForGroup(groupId: String): List<GroupParticipantEntity>

    @Query("SELECT * FROM group_participants WHERE groupId = :groupId AND address = :address LIMIT 1")
    suspend fun get(
        groupId: String,
        address: String
    ): GroupParticipantEntity?

    @Query(
        "SELECT * FROM group_participants " +
            "WHERE groupId = :groupId AND address = :address COLLATE NOCASE " +
            "ORDER BY updatedAtMillis ASC LIMIT 1"
    )
    /**
     * NOCASE folds only ASCII letters. Several differently cased rows can match, so the least recently
     * updated row wins.
     */
    suspend fun getForAddressNoCase(
        groupId: String,
        address: String
    ): GroupParticipantEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(participant: GroupParticipantEntity)

    @Query("DELETE FROM group_participants")
    suspend fun clearAll(): Int
}
