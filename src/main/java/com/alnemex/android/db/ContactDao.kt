/*
 * Room access to the contacts table, with guarded wrappers around the raw writes. The upsert,
 * updateExact, delete and deleteLocallyTombstoned methods first call isDirectInviteD6Protected,
 * which maps an address to a local contact id and checks for a peer-barrier state snapshot under
 * that key. A protected contact then makes the write throw
 * DirectInviteD6LocalStateConflictException or be skipped. The raw methods and both clear queries
 * do no such check.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alnemex.android.growth.DirectInviteRecoveryV3CompletionHashes
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * Sorts by alias, falling back to displayName and then address, so a row with a null alias and
     * displayName "Bo" sorts as "Bo".
     */
    @Query("SELECT * FROM contacts ORDER BY COALESCE(alias, displayName, address)")
    fun observeContacts(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY COALESCE(alias, displayName, address)")
    suspend fun listContacts(): List<ContactEntity>

    @Query("SELECT * FROM contacts WHERE address = :address LIMIT 1")
    suspend fun get(address: String): ContactEntity?

    @Query(
        """
        SELECT * FROM contacts
        WHERE lower(address) = lower(:canonicalAddress)
        ORDER BY CASE WHEN address = :canonicalAddress THEN 0 ELSE 1 END, address
        """,
    )
    /**
     * Matches case-insensitively, putting the exact-case row first and then the other case
     * variants by address.
     */
    suspend fun listByCanonicalAddress(canonicalAddress: String): List<ContactEntity>

    /**
     * Room returns -1 for a row skipped because its address already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(contact: ContactEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(contact: ContactEntity)

    suspend fun upsert(contact: ContactEntity) {
        if (isDirectInviteD6Protected(contact.address)) {
            val rows = listByCanonicalAddress(contact.address)
            // For example, upserting "Ab" while only "ab" is stored throws, because the primary
            // key is case-sensitive and REPLACE would add a second case variant.
            if (rows.size != 1 || rows.single().address != contact.address) {
                throw DirectInviteD6LocalStateConflictException("contact_upsert_identity")
            }
        }
        upsertRaw(contact)
    }

    @Update
    suspend fun updateExactRaw(contact: ContactEntity): Int

    suspend fun updateExact(contact: ContactEntity): Int {
        // A missing row updates nothing and returns 0 without checking protection.
        val current = get(contact.address) ?: return 0
        if (isDirectInviteD6Protected(contact.address) && current.address != contact.address) {
            throw DirectInviteD6LocalStateConflictException("contact_update_identity")
        }
        return updateExactRaw(contact)
    }

    @Query("DELETE FROM contacts WHERE address = :address")
    suspend fun deleteRaw(address: String): Int

    suspend fun delete(address: String): Int {
        if (isDirectInviteD6Protected(address)) {
            throw DirectInviteD6LocalStateConflictException("contact_delete")
        }
        return deleteRaw(address)
    }

    @Query("SELECT * FROM contacts WHERE address LIKE 'ksnr:%'")
    suspend fun listLocallyTombstoned(): List<ContactEntity>

    @Query("SELECT * FROM state_snapshots WHERE key = :key LIMIT 1")
    suspend fun getStateSnapshotForContactGuard(key: String): StateSnapshotEntity?

    @Query("DELETE FROM contacts")
    suspend fun clearAll(): Int

    @Query("DELETE FROM contacts WHERE address NOT IN (:protectedAddresses)")
    suspend fun clearAllExceptAddresses(protectedAddresses: List<String>): Int

    /**
     * Protected rows count 0 and stay, so the sum is only the rows actually deleted.
     */
    suspend fun deleteLocallyTombstoned(): Int {
        return listLocallyTombstoned().sumOf { row ->
            if (isDirectInviteD6Protected(row.address)) 0 else deleteRaw(row.address)
        }
    }

    // A contact is protected while a direct-invite peer barrier snapshot exists for its local id.
    suspend fun isDirectInviteD6Protected(address: String): Boolean {
        // An address with no local contact id is never protected.
        val key = DirectInviteRecoveryV3CompletionHashes.localContactId(address) ?: return false
        return getStateSnapshotForContactGuard(key)
            ?.kind == "contact_growth_direct_invite_peer_barrier_v1"
    }
}
