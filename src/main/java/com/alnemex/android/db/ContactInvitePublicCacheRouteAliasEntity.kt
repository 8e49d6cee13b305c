package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Aliases are deleted with the parent route row for the same walletAddress; the key lets one value
 * repeat under different ordinals.
 */
@Entity(
    tableName = "contact_invite_public_cache_route_aliases",
    primaryKeys = ["walletAddress", "value", "ordinal"],
    foreignKeys = [
        ForeignKey(
            entity = ContactInvitePublicCacheEntity::class,
            parentColumns = ["walletAddress"],
            childColumns = ["walletAddress"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["walletAddress", "ordinal"])]
)
data class ContactInvitePublicCacheRouteAliasEntity(
    val walletAddress: String,
    val value: String,
    val ordinal: Int
)
