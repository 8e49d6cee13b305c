/*
 * Caches one KNS profile row per address along with its domain rows, and groups reads and writes
 * so the profile and its domains change together. replace and delete run as Room transactions that
 * combine the single-table queries below. snapshot reads the profile and domains in one
 * transaction and returns null when no profile is cached.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface KnsProfileCacheDao {
    @Query("SELECT * FROM kns_profile_cache WHERE address = :address")
    fun get(address: String): KnsProfileCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertProfile(profile: KnsProfileCacheEntity)

    @Query("SELECT * FROM kns_profile_domains WHERE profileAddress = :address ORDER BY isPrimary DESC, name")
    fun domains(address: String): List<KnsProfileDomainEntity>

    /**
     * Returns the greatest primary domain name, else the greatest name, else ''. For names "a",
     * "b", "c" with "b" primary this gives "b", and with none primary it gives "c". As a Flow,
     * Room re-emits when the table changes.
     */
    @Query("SELECT COALESCE(MAX(CASE WHEN isPrimary = 1 THEN name END), MAX(name), '') FROM kns_profile_domains WHERE profileAddress = :address")
    fun observePrimaryDomain(address: String): Flow<String?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDomains(domains: List<KnsProfileDomainEntity>)

    @Query("DELETE FROM kns_profile_domains WHERE profileAddress = :address")
    fun deleteDomains(address: String): Int

    @Query("DELETE FROM kns_profile_cache WHERE address = :address")
    fun deleteProfile(address: String): Int

    @Transaction
    fun snapshot(address: String): KnsProfileCacheSnapshot? {
        val profile = get(address) ?: return null
        return KnsProfileCacheSnapshot(profile = profile, domains = domains(address))
    }

    /**
     * REPLACE overwrites the profile, then all old domains are deleted, so the new list fully
     * replaces them and an empty list leaves none.
     */
    @Transaction
    fun replace(profile: KnsProfileCacheEntity, domains: List<KnsProfileDomainEntity>) {
        upsertProfile(profile)
        deleteDomains(profile.address)
        if (domains.isNotEmpty()) insertDomains(domains)
    }

    /**
     * Domains are deleted before the profile, both within one transaction.
     */
    @Transaction
    fun delete(address: String) {
        deleteDomains(address)
        deleteProfile(address)
    }
}
