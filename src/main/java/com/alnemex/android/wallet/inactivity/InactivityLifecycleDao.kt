/*
 * Room DAO over the inactivity tables, and every query filters by wallet root. States are found by
 * vault, covenant or contract outpoint, or scanned for passed deadlines. Events, beneficiaries,
 * checkpoints and intents are inserted and read per vault. Prune and delete queries cap each
 * vault's history, and clear drops a whole root. Inserts use ABORT, so a duplicate key makes the
 * call throw instead of replacing a row.
 */
package com.alnemex.android.wallet.inactivity

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
abstract class InactivityLifecycleDao {
    /**
     * With ABORT, a clash on a primary or unique key throws and rolls back this insert. The return
     * value is the new SQLite row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertState(entity: InactivityStateEntity): Long

    /**
     * Matches the row by the entity's primary key and returns the number of rows changed, which is
     * 0 when no row matches.
     */
    @Update
    abstract suspend fun updateState(entity: InactivityStateEntity): Int

    @Query(
        """
        SELECT * FROM v2_inactivity_states
        WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId
        """
    )
    /**
     * Returns null when the vault has no state row. If more than one row matches, Room maps only
     * the first.
     */
    abstract suspend fun state(walletRootId: String, vaultId: String): InactivityStateEntity?

    @Query(
        """
        SELECT * FROM v2_inactivity_states
        WHERE wallet_root_id = :walletRootId AND covenant_id = :covenantId
        """
    )
    /**
     * Returns null when no state of the root has this covenant id.
     */
    abstract suspend fun stateByCovenant(
        walletRootId: String,
        covenantId: String
    ): InactivityStateEntity?

    @Query(
        """
        SELECT * FROM v2_inactivity_states
        WHERE wallet_root_id = :walletRootId
            AND contract_transaction_id = :transactionId
            AND contract_output_index = :outputIndex
        LIMIT 1
        """
    )
    /**
     * LIMIT 1 yields a single row even when several states share the outpoint. There is no ORDER
     * BY, so which row comes back is not fixed.
     */
    abstract suspend fun stateByOutpoint(
        walletRootId: String,
        transactionId: String,
        outputIndex: Long
    ): InactivityStateEntity?

    @Query(
        """
        SELECT * FROM v2_inactivity_states
        WHERE wallet_root_id = :walletRootId
            AND status IN (
                'ARMED',
                'CHECKIN_DUE',
                'PROOF_GRACE',
                'EXECUTOR_WINDOW',
                'RESCUE_WINDOW',
                'CUSTODY_RECOVERY'
            )
            AND next_deadline_at_millis IS NOT NULL
            AND next_deadline_at_millis <= :nowMillis
        ORDER BY next_deadline_at_millis ASC
        LIMIT :maximumRows
        """
    )
    /**
     * Takes states in six active statuses whose deadline has passed, earliest deadline first.
     * RECOVERY_READY rows are left to dueRecoveryReadyStates. Example: at nowMillis 1000,
     * deadlines 900, 1000 and 1001 return the 900 and 1000 rows, and a row with a null deadline
     * never appears.
     */
    abstract suspend fun dueArmedStates(
        walletRootId: String,
        nowMillis: Long,
        maximumRows: Int
    ): List<InactivityStateEntity>

    /**
     * Returns the RECOVERY_READY rows that hold the lowest status_sequence among them; once those
     * move on, the rows of the next sequence follow.
     */
    @Query(
        """
        SELECT * FROM v2_inactivity_states
        WHERE wallet_root_id = :walletRootId
            AND status = 'RECOVERY_READY'
            AND status_sequence = (
                SELECT MIN(status_sequence) FROM v2_inactivity_states
                WHERE wallet_root_id = :walletRootId AND status = 'RECOVERY_READY'
            )
            AND next_deadline_at_millis IS NOT NULL
            AND next_deadline_at_millis <= :nowMillis
        ORDER BY vault_ordinal ASC, vault_id ASC
        LIMIT :maximumRows
        """
    )
    /**
     * The minimum is taken over every RECOVERY_READY row of the root, due or not. While a
     * lower-sequence row is still waiting for its deadline, no higher-sequence row is returned.
     * Example: if sequence 2 is not yet due and sequence 3 is due, the result is an empty list.
     */
    abstract suspend fun dueRecoveryReadyStates(
        walletRootId: String,
        nowMillis: Long,
        maximumRows: Int
    ): List<InactivityStateEntity>

    /**
     * SQLite gives 0 or 1 for the comparison, which Room maps to false or true.
     */
    @Query("SELECT COUNT(*) > 0 FROM v2_inactivity_states WHERE wallet_root_id = :walletRootId")
    abstract suspend fun hasStatesForRoot(walletRootId: String): Boolean

    @Query(
        """
        SELECT * FROM v2_inactivity_states
        WHERE wallet_root_id = :walletRootId
            AND contains_legacy_material = 1
            AND covenant_id IS NOT NULL
        ORDER BY created_at_millis, vault_id
        LIMIT :maximumRows
        """
    )
    /**
     * contains_legacy_material = 1 matches a stored true value. Rows come oldest created first,
     * and vault_id breaks ties.
     */
    abstract suspend fun programmableBackupStates(
        walletRootId: String,
        maximumRows: Int
    ): List<InactivityStateEntity>

    /**
     * With ABORT, storing an event whose key already exists throws and leaves the earlier row in
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertEvent(entity: InactivityEventEntity)

    @Query(
        """
        SELECT * FROM v2_inactivity_events
        WHERE wallet_root_id = :walletRootId AND event_id = :eventId
        """
    )
    abstract suspend fun eventById(
        walletRootId: String,
        vaultId: String,
        eventId: String
    ): InactivityEventEntity?

    @Query(
        """
        SELECT * FROM v2_inactivity_events
        WHERE wallet_root_id = :walletRootId AND event_hash = :eventHash
        """
    )
    /**
     * Returns null when no event of the root carries this hash.
     */
    abstract suspend fun eventByHash(
        walletRootId: String,
        vaultId: String,
        eventHash: String
    ): InactivityEventEntity?

    @Query("DELETE FROM v2_inactivity_checkpoints WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND checkpoint_revision NOT IN (SELECT checkpoint_revision FROM v2_inactivity_checkpoints WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId ORDER BY checkpoint_revision DESC LIMIT :maximumRows)")
    abstract suspend fun pruneCheckpoints(walletRootId: String, vaultId: String, maximumRows: Int)

    /**
     * Keeps the maximumRows events of the vault with the highest sequence and deletes the rest.
     * Example: sequences 1 to 10 with maximumRows 3 keep 8, 9 and 10. With maximumRows 0 the
     * subquery is empty, NOT IN is true for every row, and all of the vault's events are deleted.
     */
    @Query("DELETE FROM v2_inactivity_events WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND sequence NOT IN (SELECT sequence FROM v2_inactivity_events WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId ORDER BY sequence DESC LIMIT :maximumRows)")
    abstract suspend fun pruneEvents(walletRootId: String, vaultId: String, maximumRows: Int)

    /**
     * Removes every beneficiary row of the vault, which leaves it with none until new rows are
     * inserted.
     */
    @Query("DELETE FROM v2_inactivity_beneficiaries WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId")
    abstract suspend fun deleteBeneficiaries(walletRootId: String, vaultId: String)

    /**
     * Room inserts the list inside one transaction, so a key clash on any entity rolls back the
     * whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertBeneficiaries(entities: List<InactivityBeneficiaryEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertCheckpointBeneficiaries(entities: List<InactivityCheckpointBeneficiaryEntity>)

    /**
     * Returns the new row id; a duplicate key throws under ABORT.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertIntent(entity: InactivityIntentEntity): Long

    /**
     * Returns the number of intent rows changed, matched by primary key; 0 means no such row.
     */
    @Update
    abstract suspend fun updateIntent(entity: InactivityIntentEntity): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertCheckpoint(entity: InactivityCheckpointEntity)

    /**
     * Ordering by stable_id gives the same list order on every read.
     */
    @Query("SELECT * FROM v2_inactivity_beneficiaries WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId ORDER BY stable_id")
    abstract suspend fun beneficiaries(
        walletRootId: String,
        vaultId: String
    ): List<InactivityBeneficiaryEntity>

    /**
     * Reads the beneficiaries saved with one checkpoint revision, ordered by stable_id.
     */
    @Query("SELECT * FROM v2_inactivity_checkpoint_beneficiaries WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND checkpoint_revision = :revision ORDER BY stable_id")
    abstract suspend fun checkpointBeneficiaries(
        walletRootId: String,
        vaultId: String,
        revision: Long
    ): List<InactivityCheckpointBeneficiaryEntity>

    /**
     * Returns null for a revision that was never stored or that pruneCheckpoints has deleted.
     */
    @Query("SELECT * FROM v2_inactivity_checkpoints WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND checkpoint_revision = :revision")
    abstract suspend fun checkpoint(
        walletRootId: String,
        vaultId: String,
        revision: Long
    ): InactivityCheckpointEntity?

    @Query("SELECT * FROM v2_inactivity_checkpoints WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND state_hash = :stateHash")
    abstract suspend fun checkpointByStateHash(
        walletRootId: String,
        vaultId: String,
        stateHash: String
    ): InactivityCheckpointEntity?

    @Query("SELECT * FROM v2_inactivity_intents WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND result IS NULL ORDER BY sequence LIMIT :maximumRows")
    abstract suspend fun pendingIntents(
        walletRootId: String,
        vaultId: String,
        maximumRows: Int
    ): List<InactivityIntentEntity>

    /**
     * Ordered by creation time, and sequence breaks ties between intents created in the same
     * millisecond.
     */
    @Query("SELECT * FROM v2_inactivity_intents WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND plan_generation = :generation ORDER BY created_at_millis, sequence LIMIT :maximumRows")
    abstract suspend fun intentsForGeneration(walletRootId: String, vaultId: String, generation: Long, maximumRows: Int): List<InactivityIntentEntity>

    /**
     * AND binds tighter than OR, so a row matches when it belongs to the vault or when both its
     * contract transaction id and output index match. Example: an intent of another vault of the
     * same root on the same outpoint is included.
     */
    @Query("SELECT * FROM v2_inactivity_intents WHERE wallet_root_id = :walletRootId AND (vault_id = :vaultId OR contract_transaction_id = :contractTransactionId AND contract_output_index = :contractOutputIndex) ORDER BY created_at_millis, sequence LIMIT :maximumRows")
    abstract suspend fun intentsForOutpoint(walletRootId: String, vaultId: String, contractTransactionId: String, contractOutputIndex: Long, maximumRows: Int): List<InactivityIntentEntity>

    @Query("SELECT * FROM v2_inactivity_intents WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND intent_id = :intentId")
    abstract suspend fun intent(
        walletRootId: String,
        vaultId: String,
        intentId: String
    ): InactivityIntentEntity?

    @Query("SELECT COUNT(*) > 0 FROM v2_inactivity_intents WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND result IS NULL")
    abstract suspend fun hasPendingIntent(walletRootId: String, vaultId: String): Boolean

    /**
     * Counts resolved and unresolved intents alike.
     */
    @Query("SELECT COUNT(*) FROM v2_inactivity_intents WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId")
    abstract suspend fun intentCount(walletRootId: String, vaultId: String): Int

    /**
     * Deletes only resolved intents, the earliest resolved_at_millis first with sequence breaking
     * ties, and returns the number removed. SQLite sorts null timestamps first. Example: with
     * intents resolved at 50, 20 and 20 and rowsToDelete 2, the two resolved at 20 are deleted.
     */
    @Query("DELETE FROM v2_inactivity_intents WHERE sequence IN (SELECT sequence FROM v2_inactivity_intents WHERE wallet_root_id = :walletRootId AND vault_id = :vaultId AND result IS NOT NULL ORDER BY resolved_at_millis, sequence LIMIT :rowsToDelete)")
    abstract suspend fun deleteOldestResolvedIntents(walletRootId: String, vaultId: String, rowsToDelete: Int): Int

    /**
     * Runs the delete inside a Room transaction. It deletes every state of the root; the
     * beneficiaries, checkpoints, events and intents of those states go with them by cascade.
     */
    @Transaction
    @Query("DELETE FROM v2_inactivity_states WHERE wallet_root_id = :walletRootId")
    abstract suspend fun clear(walletRootId: String)
}
