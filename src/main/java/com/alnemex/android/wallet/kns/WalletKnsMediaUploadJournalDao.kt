/*
 * Room DAO over the wallet_kns_media_upload_journal table. It inserts rows, looks them up by
 * handle, lists them by state and time, and updates or deletes a row only while its state and
 * updated_at still equal the values the caller read. The guarded statements return the number of
 * affected rows, so 0 means the row is gone or another write changed it first. Lifecycle states
 * are stored as plain strings and matched as literals in the queries.
 */
package com.alnemex.android.wallet.kns

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@SensitiveAndroidWallet
@Keep
@Dao
interface WalletKnsMediaUploadJournalDao {
    /**
     * On a conflict with an existing key, the insert throws a constraint exception instead of
     * replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: WalletKnsMediaUploadJournalEntity): Long

    @Query("SELECT COUNT(*) FROM wallet_kns_media_upload_journal")
    suspend fun count(): Int

    @Query(
        "SELECT * FROM wallet_kns_media_upload_journal WHERE handle = :handle",
    )
    /**
     * Returns null when no row has this handle.
     */
    suspend fun record(handle: String): WalletKnsMediaUploadJournalEntity?

    @Query("SELECT * FROM wallet_kns_media_upload_journal ORDER BY created_at ASC, handle ASC")
    suspend fun allRecords(): List<WalletKnsMediaUploadJournalEntity>

    @Query(
        """
        SELECT *
        FROM wallet_kns_media_upload_journal
        WHERE lifecycle_state = 'terminal'
            AND retained_until <= :atMillis
        ORDER BY retained_until ASC, handle ASC
        """,
    )
    /**
     * Returns only terminal rows whose retention deadline is at or before atMillis; a row retained
     * until 1,000 is included for atMillis 1,000.
     */
    suspend fun safeExpired(atMillis: Long): List<WalletKnsMediaUploadJournalEntity>

    @Query(
        """
        UPDATE wallet_kns_media_upload_journal
        SET lifecycle_state = :newState,
            next_attempt_at = :newNextAttemptAtMillis,
            retained_until = :newRetainedUntilMillis,
            updated_at = :newUpdatedAtMillis,
            encrypted_payload = :newEncryptedPayload
        WHERE handle = :handle
            AND lifecycle_state = :expectedState
            AND updated_at = :expectedUpdatedAtMillis
        """,
    )
    /**
     * All five columns change together in one statement. The call returns 1 on a match, or 0 when
     * the handle is missing or the expected state or updated_at no longer match.
     */
    suspend fun transition(
        handle: String,
        expectedState: String,
        expectedUpdatedAtMillis: Long,
        newState: String,
        newNextAttemptAtMillis: Long,
        newRetainedUntilMillis: Long,
        newUpdatedAtMillis: Long,
        newEncryptedPayload: ByteArray,
    ): Int

    @Query(
        """
        SELECT *
        FROM wallet_kns_media_upload_journal
        WHERE lifecycle_state = 'terminal'
        ORDER BY next_attempt_at ASC, handle ASC
        """,
    )
    /**
     * Orders by next_attempt_at, unlike safeExpired, which orders by retained_until.
     */
    suspend fun terminalRecords(): List<WalletKnsMediaUploadJournalEntity>

    @Query(
        """
        SELECT *
        FROM wallet_kns_media_upload_journal
        WHERE lifecycle_state IN ('pending_provider_authorization', 'provider_current', 'provider_retryable', 'provider_unknown')
        ORDER BY next_attempt_at ASC, handle ASC
        LIMIT :limit
        """,
    )
    /**
     * Returns only the four listed non-terminal states, earliest next attempt first. Handle breaks
     * ties, so the order is stable across calls.
     */
    suspend fun recoveryCandidates(limit: Int): List<WalletKnsMediaUploadJournalEntity>

    @Query(
        """
        SELECT *
        FROM wallet_kns_media_upload_journal
        WHERE lifecycle_state = 'terminal'
        ORDER BY next_attempt_at ASC, handle ASC
        LIMIT 1
        """,
    )
    /**
     * Returns null when no terminal row exists; it uses the same ordering as terminalRecords.
     */
    suspend fun oldestTerminal(): WalletKnsMediaUploadJournalEntity?

    @Query(
        """
        DELETE FROM wallet_kns_media_upload_journal
        WHERE handle = :handle
            AND lifecycle_state = :expectedState
            AND updated_at = :expectedUpdatedAtMillis
        """,
    )
    /**
     * Uses the same guard as transition and returns the number of rows deleted, which is 0 when
     * the guard does not match.
     */
    suspend fun deleteExact(
        handle: String,
        expectedState: String,
        expectedUpdatedAtMillis: Long,
    ): Int
}
