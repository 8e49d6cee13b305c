/*
 * One row per pair of group and event id. Deleting the parent GroupConversationEntity row cascades
 * to its rows, and the groupId index serves the per-group queries. txId stays nullable until a
 * txId is attached.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.ForeignKey

@Entity(
    tableName = "group_seen_events",
    primaryKeys = ["groupId", "eventId"],
    foreignKeys = [
        ForeignKey(entity = GroupConversationEntity::class, parentColumns = ["groupId"], childColumns = ["groupId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index(value = ["groupId"]),
    ],
)
data class GroupSeenEventEntity(
    val groupId: String,
    val eventId: String,
    val txId: String?,
    val seenAtMillis: Long,
)
