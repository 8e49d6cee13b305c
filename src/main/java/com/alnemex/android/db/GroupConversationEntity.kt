/*
 * Room entity with one row per group conversation, keyed by groupId, holding invite, archive and
 * avatar state. updatedAtMillis and pendingInvite are indexed, and the four avatar fields default
 * to null so rows can be built without them.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "group_conversations",
    indices = [
        Index(value = ["updatedAtMillis"]),
        Index(value = ["pendingInvite"]),
    ],
)
data class GroupConversationEntity(
    @PrimaryKey
    val groupId: String,
    val name: String?,
    val createdBy: String?,
    val createdAtMillis: Long,
    val pendingInvite: Boolean,
    val pendingInviteFromAddress: String?,
    val isArchived: Boolean,
    val updatedAtMillis: Long,
    val avatarEmoji: String? = null,
    val avatarImageBase64: String? = null,
    val avatarUpdatedAtMillis: Long? = null,
    val avatarEventId: String? = null
)
