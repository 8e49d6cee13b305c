/*
 * Room row for one conversation, keyed by id, with a peerAddress index serving the DAO's
 * peer-address lookups and its exclusion delete.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "conversations",
    indices = [
        Index(value = ["peerAddress"]),
    ],
)
data class ConversationEntity(
    @PrimaryKey val id: String,
    val peerAddress: String,
    val alias: String?,
    val createdAtMillis: Long,
    val lastMessageAtMillis: Long?,
)
