/*
 * Room data access for sync_markers, one row per source, with suspend and blocking variants of get
 * and upsert.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncMarkerDao {
	@Query("SELECT * FROM sync_markers WHERE source = :source LIMIT 1")
	suspend fun get(source: String): SyncMarkerEntity?

	@Query(
		"SELECT * FROM sync_markers " +
			"WHERE source LIKE :sourcePrefix ESCAPE '\\' " +
			"ORDER BY updatedAtMillis DESC, source DESC LIMIT :limit"
	)
	/**
	 * The caller supplies the LIKE pattern, so it must add the wildcard itself and escape %, _ and
	 * backslash in the prefix with a backslash. Results come newest first.
	 */
	suspend fun listBySourcePrefix(sourcePrefix: String, limit: Int): List<SyncMarkerEntity>

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun upsert(marker: SyncMarkerEntity)

	/**
	 * Unlike upsert, this runs on the calling thread, so Room's main-thread check applies unless
	 * it is disabled.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun upsertImmediate(marker: SyncMarkerEntity)

	@Query("SELECT * FROM sync_markers WHERE source = :source LIMIT 1")
	fun getImmediate(source: String): SyncMarkerEntity?

	@Query("DELETE FROM sync_markers")
	suspend fun clearAll():Int

	@Query("DELETE FROM sync_markers WHERE source = :source")
	suspend fun delete(source: String):Int
}
