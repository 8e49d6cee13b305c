/*
 * Room access to invite dispatch rows, looked up by inviteId or outboxId. The conditional updates
 * act as compare-and-set steps: a row is rebound, marked submitted, then marked accepted, each
 * only while its stored outboxId (and transaction id) still match. Callers read the returned row
 * count to learn whether the guard held.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ContactInviteChainDispatchDao {
    @Query(
        """
        SELECT *
        FROM contact_invite_chain_dispatches
        WHERE inviteId = :inviteId
        LIMIT 1
        """,
    )
    /**
     * LIMIT 1 caps the result at one row; null means no row has this inviteId.
     */
    suspend fun get(inviteId: String): ContactInviteChainDispatchEntity?

    @Query(
        """
        SELECT *
        FROM contact_invite_chain_dispatches
        WHERE outboxId = :outboxId
        LIMIT 1
        """,
    )
    /**
     * Reverse lookup from an outbox entry to its dispatch row; null when none holds that outboxId.
     */
    suspend fun getByOutboxId(outboxId: Long): ContactInviteChainDispatchEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: ContactInviteChainDispatchEntity): Long

    /**
     * Returns the number of rows changed, 0 when no row matches the entity's key.
     */
    @Update
    suspend fun update(entry: ContactInviteChainDispatchEntity): Int

    @Query(
        """
        UPDATE contact_invite_chain_dispatches
        SET outboxId = :newOutboxId,
            updatedAtMillis = :updatedAtMillis
        WHERE inviteId = :inviteId
          AND outboxId = :expectedOutboxId
        """,
    )
    /**
     * Moves the row to newOutboxId only if it still holds expectedOutboxId, so a concurrent rebind
     * returns 0 instead of being overwritten.
     */
    suspend fun rebindOutbox(
        inviteId: String,
        expectedOutboxId: Long,
        newOutboxId: Long,
        updatedAtMillis: Long,
    ): Int

    @Query(
        """
        UPDATE contact_invite_chain_dispatches
        SET submittedTxId = :submittedTxId,
            updatedAtMillis = :updatedAtMillis
        WHERE inviteId = :inviteId
          AND outboxId = :outboxId
        """,
    )
    /**
     * Records the transaction only while the row is bound to outboxId; a stale outbox id yields 0.
     */
    suspend fun markSubmitted(
        inviteId: String,
        outboxId: Long,
        submittedTxId: String,
        updatedAtMillis: Long,
    ): Int

    @Query(
        """
        UPDATE contact_invite_chain_dispatches
        SET acceptedAtMillis = :acceptedAtMillis,
            updatedAtMillis = :acceptedAtMillis
        WHERE inviteId = :inviteId
          AND outboxId = :outboxId
          AND submittedTxId = :submittedTxId
        """,
    )
    /**
     * All three values must match, so acceptance is tied to that exact submission.
     */
    suspend fun markAccepted(
        inviteId: String,
        outboxId: Long,
        submittedTxId: String,
        acceptedAtMillis: Long,
    ): Int

    @Query(
        """
        DELETE FROM contact_invite_chain_dispatches
        WHERE inviteId = :inviteId
          AND outboxId = :outboxId
          AND acceptedAtMillis IS NULL
        """,
    )
    /**
     * Only an unaccepted binding is removed; an accepted or rebound row stays and the result is 0.
     */
    suspend fun deleteReservedBinding(inviteId: String, outboxId: Long): Int

    @Query("DELETE FROM contact_invite_chain_dispatches")
    suspend fun clearAll(): Int
}
