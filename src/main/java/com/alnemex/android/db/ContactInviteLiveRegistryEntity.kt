/*
 * Stores one row per invite for the live registry, which ContactInviteLiveRegistryDao moves
 * through the states active, completed, consumed and expired.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * inviteId alone is the key, so an invite sits under only one walletAddress. The index on state
 * and expiresAtMillis fits the sweep for active rows past expiry.
 */
@Entity(
    tableName = "contact_invite_live_registry",
    primaryKeys = ["inviteId"],
    indices = [
        Index(value = ["state", "expiresAtMillis"]),
    ],
)
/**
 * peerAddress, conversationId and completedAtMillis stay null until completeIfActive sets them,
 * and consumedAtMillis stays null until consumeCompleted sets it.
 */
data class ContactInviteLiveRegistryEntity(
    @ColumnInfo("inviteId") val inviteId: String,
    @ColumnInfo("walletAddress") val walletAddress: String,
    @ColumnInfo("expiresAtMillis") val expiresAtMillis: Long,
    @ColumnInfo("state") val state: String,
    @ColumnInfo("registeredAtMillis") val registeredAtMillis: Long,
    @ColumnInfo("peerAddress") val peerAddress: String?,
    @ColumnInfo("conversationId") val conversationId: String?,
    @ColumnInfo("completedAtMillis") val completedAtMillis: Long?,
    @ColumnInfo("consumedAtMillis") val consumedAtMillis: Long?,
    @ColumnInfo("updatedAtMillis") val updatedAtMillis: Long,
)
