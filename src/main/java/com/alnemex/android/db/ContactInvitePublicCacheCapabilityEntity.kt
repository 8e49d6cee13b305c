/*
 * Holds one capability string per wallet, and ordinal keeps the list order in which the cache DAO
 * reads the strings back.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "contact_invite_public_cache_capabilities",
    primaryKeys = ["walletAddress", "value"],
    indices = [
        Index(value = ["walletAddress", "ordinal"]),
    ],
)
data class ContactInvitePublicCacheCapabilityEntity(
    val walletAddress: String,
    val value: String,
    val ordinal: Int,
)
