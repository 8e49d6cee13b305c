/*
 * Room row type for one membership change of an address in a group, holding its role and state
 * before and after the change.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each index ends in createdAtMillis then id, so a group's or an address's history can be scanned
 * in time order, with id breaking ties.
 */
@Entity(
    tableName = "group_membership_audit_events",
    indices = [
        Index(value = ["groupId", "createdAtMillis", "id"]),
        Index(value = ["address", "createdAtMillis", "id"]),
    ],
)
data class GroupMembershipAuditEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val groupId: String,
    val address: String,
    val previousRole: String?,
    val previousState: String?,
    val nextRole: String?,
    val nextState: String,
    val sourceEventId: String?,
    val createdAtMillis: Long
)
