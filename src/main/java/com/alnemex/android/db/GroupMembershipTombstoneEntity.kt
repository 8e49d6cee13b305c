/*
 * Room row type giving one address in one group a state string, with at most one row per (groupId,
 * address) pair.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The CASCADE foreign key deletes a group's tombstones when its GroupConversationEntity row is
 * deleted.
 */
@Entity(
    tableName = "group_membership_tombstones",
    primaryKeys = ["groupId", "address"],
    foreignKeys = [
        ForeignKey(entity = GroupConversationEntity::class, parentColumns = ["groupId"], childColumns = ["groupId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index(value = ["groupId"]),
        Index(value = ["address"]),
        Index(value = ["updatedAtMillis"]),
    ],
)
data class GroupMembershipTombstoneEntity(
    val groupId: String,
    val address: String,
    val state: String,
    val sourceEventId: String?,
    val updatedAtMillis: Long
)
