/*
 * Room data access for the state_snapshots table, keyed by key. The plain queries and raw writes
 * touch rows directly. delete and upsert each run as one transaction: they read the current row
 * first and throw DirectInviteD6LocalStateConflictException when a change would touch a kind that
 * DirectInviteD6LocalStateProtection marks as protected.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface StateSnapshotDao {
	@Query("SELECT * FROM state_snapshots WHERE key = :key LIMIT 1")
	suspend fun get(key: String): StateSnapshotEntity?

	@Insert(onConflict = OnConflictStrategy.IGNORE)
	suspend fun insertIgnore(snapshot: StateSnapshotEntity): Long

	/**
	 * Keyset paging: pass the last key of the previous page as afterKey. Keys must be strictly
	 * greater, so no row shows up on two pages.
	 */
	@Query(
		"SELECT * FROM state_snapshots " +
			"WHERE kind = :kind AND key > :afterKey " +
			"ORDER BY key ASC LIMIT :limit"
	)
	suspend fun listByKindAfterKey(kind: String, afterKey: String, limit: Int): List<StateSnapshotEntity>

	@Query("SELECT * FROM state_snapshots ORDER BY kind ASC, key ASC")
	suspend fun listAllForBackupChangeTracking(): List<StateSnapshotEntity>

	@Query("SELECT * FROM state_snapshots WHERE key IN (:keys) ORDER BY key ASC")
	suspend fun listByKeys(keys: List<String>): List<StateSnapshotEntity>

	@Query("SELECT * FROM state_snapshots WHERE kind = :kind ORDER BY updatedAtMillis DESC, key DESC")
	suspend fun listByKind(kind: String): List<StateSnapshotEntity>

	@Query("DELETE FROM state_snapshots")
	suspend fun clearAll():Int

	/**
	 * Deletes every row whose kind differs from ROOT_KIND, so rows of that kind survive this call.
	 */
	@Query("DELETE FROM state_snapshots WHERE kind <> '" + DirectInviteD6NativeStateBridge.ROOT_KIND + "'")
	suspend fun clearAllIncludingDirectInviteD6():Int

	@Query("DELETE FROM state_snapshots WHERE key = :key")
	suspend fun deleteRaw(key: String):Int

	/**
	 * With REPLACE, a row with the same key is overwritten whatever its kind, so protected rows
	 * are guarded only through upsert.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun upsertRaw(snapshot: StateSnapshotEntity)

	@Transaction
	suspend fun delete(key: String):Int{
		// A missing key returns 0 without any protection check.
		val existing = get(key) ?: return 0
		if(DirectInviteD6LocalStateProtection.isProtectedKind(existing.kind)){
			// The throw aborts the transaction, so a protected row is never removed here.
			throw DirectInviteD6LocalStateConflictException("delete")
		}
		return deleteRaw(key)
	}

	@Transaction
	suspend fun upsert(snapshot: StateSnapshotEntity){
		val existing = get(snapshot.key)
		val protectedWrite = DirectInviteD6LocalStateProtection.isProtectedKind(snapshot.kind)
		val protectedExisting = existing!=null && DirectInviteD6LocalStateProtection.isProtectedKind(existing.kind)
		// Only when neither the incoming nor the stored kind is protected is the row written
		// through.
		if(!protectedWrite && !protectedExisting){
			upsertRaw(snapshot)
			return
		}
		// Protected snapshots are only accepted as a no-op rewrite of identical existing content
		if(existing==null || !protectedWrite || !protectedExisting
			|| !DirectInviteD6LocalStateProtection.isByteExactExisting(existing, snapshot)){
			// This covers a protected write with no existing row, either side being unprotected,
			// and differing content. An identical rewrite returns without writing.
			throw DirectInviteD6LocalStateConflictException("upsert")
		}
	}
}
