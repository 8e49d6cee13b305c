/*
 * Room table of incoming contact invites, one row per inviteId through a unique index. state and
 * mode are plain strings, and the nullable claim columns are filled by claimPending and cleared
 * together by the other DAO transitions.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** An incoming contact invite together with its claim and terminal state. */
@Entity(
    tableName = "pending_contact_invites",
    indices = [
        Index(value = ["inviteId"], unique = true),
    ],
)
data class PendingContactInviteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val inviteId: String,
    val rawInviteLink: String,
    val mode: String,
    val receivedAtMillis: Long,
    val expiresAtMillis: Long,
    val state: String,
    val terminalAtMillis: Long?,
    val claimToken: String?,
    val claimSessionId: String?,
    val claimedAtMillis: Long?,
    val claimExpiresAtMillis: Long?,
)
