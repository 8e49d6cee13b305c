package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "contact_invite_public_cache_capabilities",
    primaryKeys = ["wallet_address", "value"],
)
/**
 * One row per value per wallet, where ordinal sets the read order.
 */
data class ContactInvitePublicCacheCapabilityEntity(
    @ColumnInfo(name = "wallet_address") val walletAddress: String,
    val value: String,
    val ordinal: Int,
)
