/*
 * Room table of group participants holding one row per groupId and address pair.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Deleting the parent GroupConversationEntity row cascades to its participants; separate indices
 * serve lookups by group or by address alone.
 */
@Entity(
    tableName = "group_participants",
    primaryKeys = ["groupId", "address"],
    foreignKeys = [
        ForeignKey(
            entity = GroupConversationEntity::class,
            parentColumns = ["groupId"],
            childColumns = ["groupId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["groupId"]), Index(value = ["address"])]
)
data class GroupParticipantEntity(
    val groupId: String,
    val address: String,
    val role: String?,
    val state: String,
    val aliasHint: String?,
    val updatedAtMillis: Long,
)
