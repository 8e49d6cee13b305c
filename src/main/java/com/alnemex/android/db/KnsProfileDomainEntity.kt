/*
 * Room entity for ordered domain rows belonging to one address, each referencing a
 * kns_profile_cache row through that address.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The (address, position) key allows one row per slot, and deleting the parent profile row
 * cascades to its domains.
 */
@Entity(
    tableName = "kns_profile_domains",
    primaryKeys = ["address", "position"],
    foreignKeys = [ForeignKey(entity = KnsProfileCacheEntity::class, parentColumns = ["address"], childColumns = ["address"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["address"])]
)
data class KnsProfileDomainEntity(
    val address: String,
    val position: Int,
    val fullName: String,
    val inscriptionId: String,
    val status: String
)
