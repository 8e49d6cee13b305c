/*
 * Room access to stored group epoch keys, one row per pair of group and epoch id. upsert replaces
 * the row with the same pair. latest picks the row with the highest membershipVersion and, on a
 * tie, the newest createdAtMillis. deleteForGroup and clearAll return how many rows they removed.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupV2EpochKeyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(key: GroupV2EpochKeyEntity)

    @Query("SELECT * FROM group_v2_epoch_keys WHERE groupId = :groupId AND epochId = :epochId LIMIT 1")
    suspend fun get(groupId: String, epochId: String): GroupV2EpochKeyEntity?

    @Query("SELECT * FROM group_v2_epoch_keys WHERE groupId = :groupId ORDER BY membershipVersion DESC, createdAtMillis DESC LIMIT 1")
    suspend fun latest(groupId: String): GroupV2EpochKeyEntity?

    @Query("DELETE FROM group_v2_epoch_keys WHERE groupId = :groupId")
    suspend fun deleteForGroup(groupId: String): Int

    @Query("DELETE FROM group_v2_epoch_keys")
    suspend fun clearAll(): Int
}
