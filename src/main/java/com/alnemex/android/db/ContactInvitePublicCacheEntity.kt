/*
 * Caches one signed public invite per wallet, with the owner's identity, display details and an
 * optional expiry.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Because inviteId is unique, a REPLACE upsert whose inviteId already sits under another
 * walletAddress deletes that other wallet's row.
 */
@Entity(
    tableName = "contact_invite_public_cache",
    primaryKeys = ["walletAddress"],
    indices = [
        Index(value = ["inviteId"], unique = true),
        Index(value = ["expiresAtMillis"]),
    ],
)
data class ContactInvitePublicCacheEntity(
    val walletAddress: String,
    val inviteId: String,
    val ownerAddress: String,
    val ownerIdentityPubkey: String,
    val ownerDisplayName: String,
    val ownerAvatarRef: String?,
    val createdAtMillis: Long,
    val expiresAtMillis: Long?,
    val signature: String,
    val updatedAtMillis: Long,
)
