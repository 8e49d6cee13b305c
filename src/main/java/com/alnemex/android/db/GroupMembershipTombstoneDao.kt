/*
 * Reads, writes and removes tombstone rows keyed by group and address. Because those two columns
 * form the primary key, upsert with REPLACE overwrites any existing row for the same pair instead
 * of failing.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupMembershipTombstoneDao {
    @Query(
        "SELECT * FROM group_membership_tombstones " +
            "WHERE groupId = :groupId AND address = :address LIMIT 1"
    )
    suspend fun get(
        groupId: String,
        address: String
    ): GroupMembershipTombstoneEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(tombstone: GroupMembershipTombstoneEntity)

    @Query(
        "DELETE FROM group_membership_tombstones " +
            "WHERE groupId = :groupId AND address = :address"
    )
    /**
     * Returns how many rows were deleted, which is 0 when no tombstone existed for the pair.
     */
    suspend fun delete(
        groupId: String,
        address: String
    ): Int

    @Query("DELETE FROM group_membership_tombstones")
    suspend fun clearAll(): Int
}
