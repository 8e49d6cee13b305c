/*
 * Room entity for table kns_profile_cache: one row per address, holding nullable profile and link
 * fields plus a fetchedAtMillis timestamp.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Address is the primary key, so a second row with the same address violates the key rather than
 * adding a row.
 */
@Entity(tableName = "kns_profile_cache")
data class KnsProfileCacheEntity(
    @PrimaryKey val address: String,
    val primaryDomain: String?,
    val primaryInscriptionId: String?,
    val profileAvatarUrl: String?,
    val profileBio: String?,
    val redirectUrl: String?,
    val x: String?,
    val website: String?,
    val telegram: String?,
    val discord: String?,
    val contactEmail: String?,
    val bannerUrl: String?,
    val github: String?,
    val fetchedAtMillis: Long
)
