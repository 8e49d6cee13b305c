/*
 * Queues incoming contact invites in Room and moves each row through string states. Pending or
 * retryable rows are taken oldest first, claimed into processing with a token, and then completed,
 * released back to retryable, or marked terminal. Each transition keyed by id is a conditional
 * UPDATE whose WHERE clause restates the expected current state, so it returns 1 when it happened
 * and 0 when the row had already moved on. expirePending sweeps overdue queued rows, and the two
 * readmit queries rewrite a public invite's link only after strict checks.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingContactInviteDao {
    /**
     * Lookups return null when no row matches. nextPending breaks ties in receivedAtMillis by
     * lower id and never checks expiresAtMillis, so it returns expired rows unless expirePending
     * has already moved them.
     */
    @Query("SELECT * FROM pending_contact_invites WHERE id = :id")
    suspend fun getById(id: Long): PendingContactInviteEntity?

    @Query("SELECT * FROM pending_contact_invites WHERE inviteId = :inviteId")
    suspend fun getByInviteId(inviteId: String): PendingContactInviteEntity?

    @Query("SELECT * FROM pending_contact_invites WHERE state IN ('pending','retryable') ORDER BY receivedAtMillis ASC, id ASC LIMIT 1")
    suspend fun nextPending(): PendingContactInviteEntity?

    @Query("SELECT * FROM pending_contact_invites WHERE state = 'processing' ORDER BY receivedAtMillis ASC, id ASC")
    suspend fun listProcessing(): List<PendingContactInviteEntity>

    /**
     * ABORT makes a second row with an existing inviteId fail on the unique index instead of
     * replacing it; on success the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: PendingContactInviteEntity): Long

    @Query("DELETE FROM pending_contact_invites")
    suspend fun clearAll(): Int

    /**
     * Writes only rawInviteLink, on a public, non-terminal, unexpired row whose receivedAtMillis
     * equals readmissionEpochMillis. The link must match the GLOB pattern, and slices of it must
     * equal slices of inviteId: for example, link characters 6 to 8 must equal inviteId characters
     * 5 to 7.
     */
    @Query(
        """
        UPDATE pending_contact_invites
        SET rawInviteLink = :rawInviteLink
        WHERE id = :id
          AND inviteId = :inviteId
          AND mode = 'public'
          AND receivedAtMillis = :readmissionEpochMillis
          AND state NOT IN ('terminal_consumed', 'terminal_rejected')
          AND expiresAtMillis > :readmissionEpochMillis
          AND :rawInviteLink GLOB '([CEFGHJKMNP-Z][CEFGHJKMNP-Z][0-9][0-9][0-9]K-[CEFGHJKMNP-Z][CEFGHJKMNP-Z][0-9][0-9][0-9]F)'
          AND substr(:rawInviteLink, 1, 4) = substr(inviteId, 1, 4)
          AND substr(:rawInviteLink, 6, 3) = substr(inviteId, 5, 3)
          AND substr(:rawInviteLink, 10, 4) = substr(inviteId, 8, 4)
          AND substr(:rawInviteLink, 15, 3) = substr(inviteId, 12, 3)
        """,
    )
    suspend fun readmitConsumedPublicAfterContactDeletion(
        id: Long,
        inviteId: String,
        rawInviteLink: String,
        readmissionEpochMillis: Long,
    ): Int

    /**
     * Compare-and-swap reset of an expired public invite to pending. Every prior argument must
     * equal its stored column, and IS lets a null prior match only NULL, so any concurrent change
     * yields 0. With a prior expiry of 1000 and readmission at 1500, a new expiry of 2000 passes
     * and 1400 fails. The link or the expiry must actually change, and all claim and terminal
     * columns are cleared.
     */
    @Query(
        """
        UPDATE pending_contact_invites
        SET rawInviteLink = :validatedRawInviteLink,
            receivedAtMillis = :readmissionEpochMillis,
            expiresAtMillis = :validatedExpiresAtMillis,
            state = 'pending',
            terminalAtMillis = NULL,
            claimToken = NULL,
            claimSessionId = NULL,
            claimedAtMillis = NULL,
            claimExpiresAtMillis = NULL
        WHERE id = :id
          AND inviteId = :inviteId
          AND rawInviteLink = :priorRawInviteLink
          AND mode = 'public'
          AND receivedAtMillis = :priorReceivedAtMillis
          AND state NOT IN ('terminal_consumed', 'terminal_rejected')
          AND terminalAtMillis IS :priorTerminalAtMillis
          AND claimToken IS :priorClaimToken
          AND claimSessionId IS :priorClaimSessionId
          AND claimedAtMillis IS :priorClaimedAtMillis
          AND claimExpiresAtMillis IS :priorClaimExpiresAtMillis
          AND expiresAtMillis = :priorExpiresAtMillis
          AND expiresAtMillis <= :readmissionEpochMillis
          AND :validatedExpiresAtMillis >= :readmissionEpochMillis
          AND :validatedRawInviteLink GLOB '([CEFGHJKMNP-Z][CEFGHJKMNP-Z][0-9][0-9][0-9]K-[CEFGHJKMNP-Z][CEFGHJKMNP-Z][0-9][0-9][0-9]F)'
          AND substr(:validatedRawInviteLink, 1, 4) = substr(inviteId, 1, 4)
          AND substr(:validatedRawInviteLink, 6, 3) = substr(inviteId, 5, 3)
          AND substr(:validatedRawInviteLink, 10, 4) = substr(inviteId, 8, 4)
          AND substr(:validatedRawInviteLink, 15, 3) = substr(inviteId, 12, 3)
          AND (:priorRawInviteLink <> :validatedRawInviteLink OR :priorExpiresAtMillis <> :validatedExpiresAtMillis)
        """,
    )
    suspend fun readmitInvalidPublicInvite(
        id: Long,
        inviteId: String,
        priorRawInviteLink: String,
        validatedRawInviteLink: String,
        priorReceivedAtMillis: Long,
        readmissionEpochMillis: Long,
        priorExpiresAtMillis: Long,
        validatedExpiresAtMillis: Long,
        priorTerminalAtMillis: Long?,
        priorClaimToken: String?,
        priorClaimSessionId: String?,
        priorClaimedAtMillis: Long?,
        priorClaimExpiresAtMillis: Long?,
    ): Int

    /**
     * A row expiring exactly at nowMillis counts as expired; processing rows are left alone, and
     * the result is the number of rows swept.
     */
    @Query("UPDATE pending_contact_invites SET state = 'expired' WHERE state IN ('pending','retryable') AND expiresAtMillis <= :nowMillis")
    suspend fun expirePending(nowMillis: Long): Int

    /**
     * Only one concurrent caller can win: once the row is processing with a token, a second claim
     * matches nothing and gets 0.
     */
    @Query("UPDATE pending_contact_invites SET state = 'processing', claimToken = :claimToken, claimSessionId = :claimSessionId, claimedAtMillis = :claimedAtMillis, claimExpiresAtMillis = :claimExpiresAtMillis WHERE id = :id AND inviteId = :inviteId AND state IN ('pending','retryable') AND claimToken IS NULL")
    suspend fun claimPending(id: Long, inviteId: String, claimToken: String, claimSessionId: String, claimedAtMillis: Long, claimExpiresAtMillis: Long): Int

    /**
     * Processing rows are not touched here; they need completeClaim or markProcessingTerminal.
     */
    @Query("UPDATE pending_contact_invites SET state = :terminalState, terminalAtMillis = :terminalAtMillis, claimToken = NULL, claimSessionId = NULL, claimedAtMillis = NULL, claimExpiresAtMillis = NULL WHERE id = :id AND state IN ('pending','retryable') AND claimToken IS NULL")
    suspend fun markTerminalIfPending(id: Long, terminalState: String, terminalAtMillis: Long): Int

    /**
     * Only the token holder can consume, and only while the invite is unexpired: with
     * expiresAtMillis 1000, a terminalAtMillis of 1000 updates nothing.
     */
    @Query("UPDATE pending_contact_invites SET state = 'terminal_consumed', terminalAtMillis = :terminalAtMillis, claimToken = NULL, claimSessionId = NULL, claimedAtMillis = NULL, claimExpiresAtMillis = NULL WHERE id = :id AND state = 'processing' AND claimToken = :claimToken AND expiresAtMillis > :terminalAtMillis")
    suspend fun completeClaim(id: Long, claimToken: String, terminalAtMillis: Long): Int

    /**
     * Checks no claim token, so it ends any processing row.
     */
    @Query("UPDATE pending_contact_invites SET state = :terminalState, terminalAtMillis = :terminalAtMillis, claimToken = NULL, claimSessionId = NULL, claimedAtMillis = NULL, claimExpiresAtMillis = NULL WHERE id = :id AND state = 'processing'")
    suspend fun markProcessingTerminal(id: Long, terminalState: String, terminalAtMillis: Long): Int

    /**
     * receivedAtMillis is kept, so the released row keeps its place in the nextPending order; a
     * wrong token changes nothing.
     */
    @Query("UPDATE pending_contact_invites SET state = 'retryable', claimToken = NULL, claimSessionId = NULL, claimedAtMillis = NULL, claimExpiresAtMillis = NULL WHERE id = :id AND state = 'processing' AND claimToken = :claimToken")
    suspend fun releaseClaim(id: Long, claimToken: String): Int
}
