package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The second index serves the wallet, state and completed_at filters in observeCompleted and
 * consumeCompleted. state holds 'active', 'completed', 'consumed' or 'expired', as written by the
 * DAO.
 */
@Entity(
    tableName = "contact_invite_live_registry",
    primaryKeys = ["invite_id"],
    indices = [
        Index(value = ["wallet_address", "expires_at"]),
        Index(value = ["wallet_address", "state", "completed_at"]),
    ],
)
data class ContactInviteLiveRegistryEntity(
    @ColumnInfo("invite_id") val inviteId: String,
    @ColumnInfo("wallet_address") val walletAddress: String,
    @ColumnInfo("expires_at") val expiresAtMillis: Long,
    @ColumnInfo("state") val state: String,
    @ColumnInfo("registered_at") val registeredAtMillis: Long,
    @ColumnInfo("peer_address") val peerAddress: String?,
    @ColumnInfo("conversation_id") val conversationId: String?,
    @ColumnInfo("completed_at") val completedAtMillis: Long?,
    @ColumnInfo("consumed_at") val consumedAtMillis: Long?,
    @ColumnInfo("updated_at") val updatedAtMillis: Long,
)
