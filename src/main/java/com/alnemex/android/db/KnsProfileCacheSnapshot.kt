/*
 * Plain value that pairs one cached profile row with its domain rows; it is not itself a Room
 * entity.
 */
package com.alnemex.android.db

data class KnsProfileCacheSnapshot(
    val profile: KnsProfileCacheEntity,
    val domains: List<KnsProfileDomainEntity>
)
