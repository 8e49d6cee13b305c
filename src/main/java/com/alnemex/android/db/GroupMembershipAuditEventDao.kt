/*
 * Records membership audit events per group and lists them newest first, with clearing per group
 * or for the whole table.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupMembershipAuditEventDao {
    /**
     * Returns -1 without writing when the row clashes with an existing key.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(event: GroupMembershipAuditEventEntity): Long

    /**
     * Events with equal createdAtMillis are ordered by id, highest first.
     */
    @Query("SELECT * FROM group_membership_audit_events WHERE groupId = :groupId ORDER BY createdAtMillis DESC, id DESC")
    suspend fun listForGroup(groupId: String): List<GroupMembershipAuditEventEntity>

    @Query("DELETE FROM group_membership_audit_events WHERE groupId = :groupId")
    suspend fun deleteForGroup(groupId: String): Int

    @Query("DELETE FROM group_membership_audit_events")
    suspend fun clearAll(): Int
}
