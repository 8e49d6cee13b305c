/*
 * Reads and writes a per-wallet public invite cache that is split over three tables: a main row,
 * ordered capability rows and route alias rows. Each table has its own upsert, read and delete
 * calls. The queries here do not cascade between the tables, so replacing a wallet's entry means
 * deleting from and writing to each table in turn.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactInvitePublicCacheDao {
    @Query(
        """
        SELECT * FROM contact_invite_public_cache
        WHERE wallet_address = :walletAddress
        LIMIT 1
        """,
    )
    suspend fun get(walletAddress: String): ContactInvitePublicCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: ContactInvitePublicCacheEntity)

    /**
     * REPLACE only overwrites rows that share a key. Upserting [b] over a stored [a, b] leaves a
     * in place, so call deleteCapabilities first when replacing the whole list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCapabilities(entries: List<ContactInvitePublicCacheCapabilityEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRouteAliases(entries: List<ContactInvitePublicCacheRouteAliasEntity>)

    @Query(
        """
        SELECT * FROM contact_invite_public_cache_capabilities
        WHERE wallet_address = :walletAddress
        ORDER BY ordinal ASC
        """,
    )
    suspend fun capabilities(walletAddress: String): List<ContactInvitePublicCacheCapabilityEntity>

    /**
     * Aliases come back sorted by alias, not in the order they were inserted.
     */
    @Query(
        """
        SELECT * FROM contact_invite_public_cache_routes
        WHERE wallet_address = :walletAddress
        ORDER BY alias ASC
        """,
    )
    suspend fun routeAliases(walletAddress: String): List<ContactInvitePublicCacheRouteAliasEntity>

    /**
     * Removes only the main row. Capabilities and route aliases need deleteCapabilities and
     * deleteRouteAliases.
     */
    @Query("DELETE FROM contact_invite_public_cache WHERE wallet_address = :walletAddress")
    suspend fun delete(walletAddress: String): Int

    @Query("DELETE FROM contact_invite_public_cache_capabilities")
    suspend fun clearAllCapabilities(): Int

    @Query("DELETE FROM contact_invite_public_cache_routes")
    suspend fun clearAllRouteAliases(): Int

    @Query("DELETE FROM contact_invite_public_cache_capabilities WHERE wallet_address = :walletAddress")
    suspend fun deleteCapabilities(walletAddress: String): Int

    @Query("DELETE FROM contact_invite_public_cache_routes WHERE wallet_address = :walletAddress")
    suspend fun deleteRouteAliases(walletAddress: String): Int

    @Query("DELETE FROM contact_invite_public_cache")
    suspend fun clearAll(): Int
}
