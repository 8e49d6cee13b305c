package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed by wallet alone, so upsert replaces the whole entry, including inviteId, for that wallet.
 */
@Entity(
    tableName = "contact_invite_public_cache",
    primaryKeys = ["wallet_address"],
)
data class ContactInvitePublicCacheEntity(
    @ColumnInfo(name = "wallet_address") val walletAddress: String,
    @ColumnInfo(name = "invite_id") val inviteId: String,
    @ColumnInfo(name = "owner_address") val ownerAddress: String,
    @ColumnInfo(name = "owner_identity_pubkey") val ownerIdentityPubkey: String,
    @ColumnInfo(name = "owner_display_name") val ownerDisplayName: String,
    @ColumnInfo(name = "owner_avatar_ref") val ownerAvatarRef: String?,
    @ColumnInfo(name = "created_at") val createdAtMillis: Long,
    @ColumnInfo(name = "expires_at") val expiresAtMillis: Long?,
    val signature: String,
    @ColumnInfo(name = "updated_at") val updatedAtMillis: Long,
)
