package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Each value appears once per walletAddress; ordinal orders the values within that wallet.
 */
@Entity(
    tableName = "contact_invite_public_cache_route_aliases",
    primaryKeys = ["walletAddress", "value"],
    indices = [Index(value = ["walletAddress", "ordinal"])]
)
data class ContactInvitePublicCacheRouteAliasEntity(
    val walletAddress: String,
    val value: String,
    val ordinal: Int
)
