/*
 * Room queries for reading, replacing and wiping per-peer aliases in the contextual_aliases table.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContextualAliasDao {
    @Query("SELECT * FROM contextual_aliases ORDER BY peerAddress ASC, alias COLLATE NOCASE ASC")
    suspend fun listAliases(): List<ContextualAliasEntity>

    /**
     * Comparing lower() of both sides finds a peer's aliases whatever the case of the address.
     */
    @Query("SELECT * FROM contextual_aliases WHERE lower(peerAddress) = lower(:peerAddress) ORDER BY alias COLLATE NOCASE ASC")
    suspend fun listForPeer(peerAddress: String): List<ContextualAliasEntity>

    /**
     * REPLACE overwrites any row with the same peerAddress and alias pair.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(alias: ContextualAliasEntity)

    @Query("DELETE FROM contextual_aliases")
    suspend fun clearAll(): Int
}
