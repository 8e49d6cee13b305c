/*
 * Holds incoming invite values per kind and wallet in Room and drives each row through queued,
 * processing and terminal states. nextPending offers rows still marked 'unbound' to any wallet,
 * but claimPending needs an exact wallet match, so bindPendingToWallet must run before such a row
 * can be claimed. A claim records an operationId and a token that releaseClaim, markTerminal and
 * replacePendingRawValue each require again. recoverStaleClaims returns abandoned claims to
 * retryable, and every update reports its result as a changed row count.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingInviteIngressDao {

    /**
     * ABORT turns a constraint failure into an exception instead of replacing a row; on success
     * the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: PendingInviteIngressEntity): Long

    @Query("SELECT * FROM pending_invite_ingress WHERE id = :id")
    suspend fun getById(id: Long): PendingInviteIngressEntity?

    @Query("""
        SELECT * FROM pending_invite_ingress
        WHERE kind = :kind
          AND walletAddress IN ('unbound', :walletAddress)
          AND state IN ('pending', 'retryable')
        ORDER BY receivedAtMillis ASC, id ASC LIMIT 1
    """)
    /**
     * Matches rows bound to walletAddress as well as rows still marked 'unbound', earliest
     * receivedAtMillis first with lower id breaking ties. Returns null when none are queued; rows
     * in unbound_wallet_required or processing are never returned.
     */
    suspend fun nextPending(kind: String, walletAddress: String): PendingInviteIngressEntity?

    @Query("DELETE FROM pending_invite_ingress")
    suspend fun clearAll(): Int

    /**
     * Removes only queued rows already tied to a wallet; unbound rows and rows in processing or
     * any other state survive.
     */
    @Query("""
        DELETE FROM pending_invite_ingress
        WHERE state IN ('pending', 'retryable')
          AND walletAddress <> 'unbound'
    """)
    suspend fun deleteBoundRows(): Int

    /**
     * Assigns the wallet and reopens a row waiting in unbound_wallet_required as pending with
     * terminalAtMillis cleared, while pending and retryable rows keep their state. SQLite
     * evaluates every SET expression against the row as it was before the update, so the second
     * IIF still sees unbound_wallet_required. Claimed rows are skipped.
     */
    @Query("""
        UPDATE pending_invite_ingress
        SET walletAddress = :walletAddress,
            state = IIF(state = 'unbound_wallet_required', 'pending', state),
            terminalAtMillis = IIF(state = 'unbound_wallet_required', NULL, terminalAtMillis)
        WHERE id = :id
          AND state IN ('unbound_wallet_required', 'pending', 'retryable')
          AND claimToken IS NULL
    """)
    suspend fun bindPendingToWallet(id: Long, walletAddress: String): Int

    /**
     * Stores operationId and the claiming wallet alongside the token and the session. A row still
     * marked 'unbound', or one already holding a token, yields 0.
     */
    @Query("""
        UPDATE pending_invite_ingress
        SET state = 'processing',
            operationId = :operationId,
            claimWalletAddress = :walletAddress,
            claimToken = :claimToken,
            claimSessionId = :claimSessionId,
            claimedAtMillis = :claimedAtMillis,
            claimExpiresAtMillis = :claimExpiresAtMillis
        WHERE id = :id
          AND walletAddress = :walletAddress
          AND claimToken IS NULL
          AND state IN ('pending', 'retryable')
    """)
    suspend fun claimPending(
        id: Long,
        operationId: String,
        walletAddress: String,
        claimToken: String,
        claimSessionId: String,
        claimedAtMillis: Long,
        claimExpiresAtMillis: Long,
    ): Int

    /**
     * Requires both the token and the operationId of the current claim. operationId and
     * claimWalletAddress stay on the row until the next claimPending overwrites them.
     */
    @Query("""
        UPDATE pending_invite_ingress
        SET state = 'retryable', claimToken = NULL, claimSessionId = NULL,
            claimedAtMillis = NULL, claimExpiresAtMillis = NULL
        WHERE id = :id AND claimToken = :claimToken
          AND state = 'processing'
          AND operationId = :operationId
    """)
    suspend fun releaseClaim(id: Long, operationId: String, claimToken: String): Int

    /** Returns claims left by other process sessions or past their expiry to the retry queue. */
    @Query("""
        UPDATE pending_invite_ingress
        SET state = 'retryable', claimToken = NULL, claimSessionId = NULL,
            claimedAtMillis = NULL, claimExpiresAtMillis = NULL
        WHERE state = 'processing'
          AND (claimSessionId IS NOT :processSessionId OR claimExpiresAtMillis <= :nowMillis)
    """)
    /**
     * IS NOT treats a NULL claimSessionId as different from processSessionId, so such rows are
     * recovered too. A claim expiring exactly at nowMillis is stale even within the current
     * session: claimExpiresAtMillis 5000 with nowMillis 5000 is recovered.
     */
    suspend fun recoverStaleClaims(processSessionId: String, nowMillis: Long): Int

    /**
     * Besides setting the terminal state, this erases the payload: rawValue becomes empty and the
     * verification columns are nulled. An 'unbound' walletAddress is replaced by a fixed marker,
     * while a bound address is kept.
     */
    @Query("""
        UPDATE pending_invite_ingress
        SET state = :terminalState, terminalAtMillis = :terminalAtMillis,
            walletAddress = IIF(walletAddress = 'unbound', '__ALNEMEX_TERMINALIZED__', walletAddress),
            rawValue = '', claimToken = NULL, claimSessionId = NULL,
            claimedAtMillis = NULL, claimExpiresAtMillis = NULL,
            verificationAtMillis = NULL, verifiedIntentJson = NULL
        WHERE id = :id
          AND state = 'processing'
          AND claimToken = :claimToken
          AND operationId = :operationId
    """)
    suspend fun markTerminal(
        id: Long,
        operationId: String,
        claimToken: String?,
        terminalState: String,
        terminalAtMillis: Long,
    ): Int

    /**
     * Replaces the stored raw value of a processing row only while it still
     * equals the expected value and the resolved value is a well-formed
     * `alnemex://contact` invite or `alnemex://ens/` label matching the row's kind.
     */
    @Query(
        """
        UPDATE pending_invite_ingress
        SET rawValue = :resolvedRawValue
        WHERE id = :id AND walletAddress = :walletAddress
          AND state = 'processing'
          AND operationId = :operationId
          AND kind = :kind
          AND rawValue = :expectedRawValue
          AND (
              (
                  kind IN ('public_invite', 'canonical_invite') AND
                  substr(:resolvedRawValue, 1, 14) = 'alnemex://contact' AND
                  substr(:resolvedRawValue, 1, 15) <> 'alnemex://contact-' AND
                  length(:resolvedRawValue) =
                      14 + CASE
                          WHEN substr(:resolvedRawValue, 1, 15) =
                              'alnemex://contact/'
                          THEN 1 ELSE 0
                      END + length(
                          CASE
                              WHEN substr(:resolvedRawValue, 1, 15) =
                                  'alnemex://contact/'
                              THEN substr(:resolvedRawValue, 16)
                              ELSE substr(:resolvedRawValue, 15)
                          END
                      ) AND
                  substr(
                      CASE
                          WHEN substr(:resolvedRawValue, 1, 15) =
                              'alnemex://contact/'
                          THEN substr(:resolvedRawValue, 16)
                          ELSE substr(:resolvedRawValue, 15)
                      END,
                      1,
                      1
                  ) = '#' AND
                  CASE
                      WHEN kind = 'canonical_invite' THEN
                          substr(
                              CASE
                                  WHEN substr(:resolvedRawValue, 1, 15) =
                                      'alnemex://contact/'
                                  THEN substr(:resolvedRawValue, 17)
                                  ELSE substr(:resolvedRawValue, 16)
                              END,
                              1,
                              1
                          ) IN ('1', '2', '3') AND
                          length(
                              CASE
                                  WHEN substr(:resolvedRawValue, 1, 15) =
                                      'alnemex://contact/'
                                  THEN substr(:resolvedRawValue, 18)
                                  ELSE substr(:resolvedRawValue, 17)
                              END
                          ) = 43 AND
                          CASE
                              WHEN substr(:resolvedRawValue, 1, 15) =
                                  'alnemex://contact/'
                              THEN substr(:resolvedRawValue, 18)
                              ELSE substr(:resolvedRawValue, 17)
                          END GLOB '[A-Za-z0-9_-]*'
                      ELSE
                          length(substr(:resolvedRawValue, 16)) BETWEEN 43 AND 128 AND
                          substr(:resolvedRawValue, 16) GLOB '[A-Za-z0-9_-]*'
                  END
              )
              OR (
                  kind = 'ens_label' AND
                  substr(:resolvedRawValue, 1, 13) = 'alnemex://ens/' AND
                  substr(:resolvedRawValue, 14) GLOB '[a-z0-9_-][a-z0-9_.-]*.kb.eth'
              )
          )
        """,
    )
    /**
     * Works as a compare-and-swap: the row must still be processing under the same operationId,
     * wallet and kind and still hold expectedRawValue. Repeating a call with the old expected
     * value after a successful swap therefore changes nothing. Only rawValue is written, and the
     * result is 1 on success and 0 otherwise.
     */
    suspend fun replacePendingRawValue(
        id: Long,
        operationId: String,
        kind: String,
        walletAddress: String,
        expectedRawValue: String,
        resolvedRawValue: String,
    ): Int
}
