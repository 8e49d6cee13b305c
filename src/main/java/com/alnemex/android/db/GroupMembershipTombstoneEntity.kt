package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite primary key keeps one current state per member of a group.
 */
@Entity(
    tableName = "group_membership_tombstones",
    primaryKeys = ["groupId", "address"],
    indices = [
        Index(value = ["groupId", "state"]),
        Index(value = ["address"]),
        Index(value = ["sourceEventId"])
    ]
)
data class GroupMembershipTombstoneEntity(
    val groupId: String,
    val address: String,
    val state: String,
    val sourceEventId: String?,
    val updatedAtMillis: Long
)
