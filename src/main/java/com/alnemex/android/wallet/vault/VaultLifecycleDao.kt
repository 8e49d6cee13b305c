/*
 * Stores covenant vault lifecycle data for a wallet root through Room: the current vault state
 * row, revision checkpoints keyed by state hash, lifecycle events, and spend intents bound to a
 * contract outpoint. Each open write method runs in one transaction and first compares what the
 * caller expects with what is stored. It then returns Applied, Idempotent or Conflict rather than
 * overwriting. apply and applyObservation move a vault from an expected row to a next row, store
 * its checkpoint and event, then rebind, cancel or mark observed the intent holding the old
 * outpoint, and finally prune history. Backup restore reads candidates with
 * programmableBackupStates, classifies each vault, and inserts only when no candidate conflicts,
 * is stale or needs reconciliation.
 */
package com.alnemex.android.wallet.vault

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDisposition
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreTarget
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreWriteResult

/**
 * Abstract so that Room generates the annotated queries, while the open methods here combine them
 * into checked multi-step writes that share one transaction each.
 */
@Dao
abstract class VaultLifecycleDao {
    /**
     * Returns null when the vault has no row. Writes treat that as Conflict, and backup
     * classification treats it as a fresh vault.
     */
    @Query("SELECT * FROM wallet_covenant_vault WHERE walletRootId = :walletRootId AND vaultId = :vaultId LIMIT 1")
    abstract suspend fun state(walletRootId: String, vaultId: String): VaultLifecycleStateEntity?

    @Query(
        "SELECT * FROM wallet_covenant_vault_state_checkpoint " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND stateHash = :stateHash LIMIT 1",
    )
    /**
     * Looks up a checkpoint by content hash rather than by revision; programmableBackupStates uses
     * it to resolve a row's previousStateHash into the checkpoint it names.
     */
    abstract suspend fun checkpointByHash(
        walletRootId: String,
        vaultId: String,
        stateHash: String,
    ): VaultLifecycleCheckpointEntity?

    @Query(
        "SELECT * FROM wallet_covenant_vault_state_checkpoint " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND revision = :revision LIMIT 1",
    )
    /**
     * Looks up the checkpoint stored for one exact revision. Writes use it to confirm that the
     * generation they start from is on record before they change anything.
     */
    abstract suspend fun checkpointByRevision(
        walletRootId: String,
        vaultId: String,
        revision: Long,
    ): VaultLifecycleCheckpointEntity?

    @Query(
        "SELECT * FROM wallet_covenant_vault " +
            "WHERE walletRootId = :walletRootId ORDER BY vaultId LIMIT :maximumRows",
    )
    /**
     * Rows come back in vaultId order, capped at maximumRows; vaults sorting after the cap are
     * silently left out of the backup candidates.
     */
    protected abstract suspend fun programmableBackupStateRows(
        walletRootId: String,
        maximumRows: Int,
    ): List<VaultLifecycleStateEntity>

    /**
     * Reports two flags for the wallet root: whether any vault row exists and whether any payment
     * tracking row exists. The AS aliases are the names Room maps onto
     * VaultLifecycleProtectedTemplatePresence.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM wallet_covenant_vault WHERE walletRootId = :walletRootId) AS hasVaults, " +
            "EXISTS(SELECT 1 FROM wallet_payment_tracking WHERE walletRootId = :walletRootId) AS hasPaymentTracking"
    )
    abstract suspend fun protectedTemplatePresence(walletRootId: String): VaultLifecycleProtectedTemplatePresence

    /**
     * Events for one vault ordered by the revision they produced, with eventId breaking ties, so
     * two events with resultRevision 7 come back in eventId order.
     */
    @Query(
        "SELECT * FROM wallet_covenant_vault_event " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId " +
            "ORDER BY resultRevision, eventId LIMIT :maximumRows",
    )
    abstract suspend fun eventRecords(
        walletRootId: String,
        vaultId: String,
        maximumRows: Int,
    ): List<VaultLifecycleEventEntity>

    /**
     * apply and applyObservation use this lookup together with eventByHash: an event counts as
     * already recorded only if its id and its hash both resolve to this exact row.
     */
    @Query("SELECT * FROM wallet_covenant_vault_event WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND eventId = :eventId LIMIT 1")
    protected abstract suspend fun eventById(
        walletRootId: String,
        vaultId: String,
        eventId: String,
    ): VaultLifecycleEventEntity?

    @Query("SELECT * FROM wallet_covenant_vault_event WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND eventHash = :eventHash LIMIT 1")
    protected abstract suspend fun eventByHash(
        walletRootId: String,
        vaultId: String,
        eventHash: String,
    ): VaultLifecycleEventEntity?

    @Query("SELECT * FROM wallet_covenant_vault_intent WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND intentId = :intentId LIMIT 1")
    abstract suspend fun intent(
        walletRootId: String,
        vaultId: String,
        intentId: String,
    ): VaultLifecycleIntentEntity?

    @Query("SELECT * FROM wallet_covenant_vault_intent WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND activeOutpointKey = :activeOutpointKey LIMIT 1")
    protected abstract suspend fun activeIntentByOutpoint(
        walletRootId: String,
        vaultId: String,
        activeOutpointKey: String,
    ): VaultLifecycleIntentEntity?

    @Query(
        "SELECT EXISTS(SELECT 1 FROM wallet_covenant_vault_intent " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND status = 'pending')",
    )
    /**
     * True when any intent of the vault still has status pending; backup restore aborts with
     * ACTIVE_WORK in that case rather than touching the vault.
     */
    protected abstract suspend fun hasPendingIntent(walletRootId: String, vaultId: String): Boolean

    /**
     * Pending intents oldest first, by creation time and then intentId, capped at maximumRows.
     */
    @Query(
        "SELECT * FROM wallet_covenant_vault_intent " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND status = 'pending' " +
            "ORDER BY createdAtMillis, intentId LIMIT :maximumRows",
    )
    abstract suspend fun pendingIntents(
        walletRootId: String,
        vaultId: String,
        maximumRows: Int,
    ): List<VaultLifecycleIntentEntity>

    /**
     * Intents bound to both a transaction and the exact outpoint it consumes, in any status,
     * oldest first and capped at maximumRows.
     */
    @Query(
        "SELECT * FROM wallet_covenant_vault_intent " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId " +
            "AND transactionId = :transactionId AND consumedTransactionId = :consumedTransactionId " +
            "AND consumedOutputIndex = :consumedOutputIndex " +
            "ORDER BY createdAtMillis, intentId LIMIT :maximumRows",
    )
    abstract suspend fun matchingIntents(
        walletRootId: String,
        vaultId: String,
        transactionId: String,
        consumedTransactionId: String,
        consumedOutputIndex: Long,
        maximumRows: Int,
    ): List<VaultLifecycleIntentEntity>

    /**
     * All intents of any status that name one transaction; applyObservation asks for one row more
     * than its limit so it can tell a full list from a cut one.
     */
    @Query(
        "SELECT * FROM wallet_covenant_vault_intent " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId " +
            "AND transactionId = :transactionId ORDER BY intentId LIMIT :maximumRows",
    )
    abstract suspend fun intentsByTransaction(
        walletRootId: String,
        vaultId: String,
        transactionId: String,
        maximumRows: Int,
    ): List<VaultLifecycleIntentEntity>

    /**
     * Finds an intent for the same transaction built against the same state hash; registerIntent
     * refuses a second intent with that pair.
     */
    @Query(
        "SELECT * FROM wallet_covenant_vault_intent " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND transactionId = :transactionId " +
            "AND expectedStateHash = :expectedStateHash LIMIT 1",
    )
    protected abstract suspend fun intentByTransaction(
        walletRootId: String,
        vaultId: String,
        transactionId: String,
        expectedStateHash: String,
    ): VaultLifecycleIntentEntity?

    @Query("SELECT COUNT(*) FROM wallet_covenant_vault_intent WHERE walletRootId = :walletRootId AND vaultId = :vaultId")
    abstract suspend fun intentCount(walletRootId: String, vaultId: String): Int

    /**
     * Savings vaults on chipnet in the requested status whose unlock time is at or before atMillis
     * and that have no pending intent; earliest unlock first, vaultId breaking ties. A null
     * unlockAtMillis never qualifies.
     */
    @Transaction
    @Query(
        "SELECT * FROM wallet_covenant_vault " +
            "WHERE walletRootId = :walletRootId AND network = 'chipnet' " +
            "AND templateId = 'savings_timelock_v1' AND status = :status " +
            "AND unlockAtMillis IS NOT NULL AND unlockAtMillis <= :atMillis " +
            "AND NOT EXISTS (SELECT 1 FROM wallet_covenant_vault_intent WHERE " +
            "wallet_covenant_vault_intent.walletRootId = " +
            "wallet_covenant_vault.walletRootId AND " +
            "wallet_covenant_vault_intent.vaultId = wallet_covenant_vault.vaultId " +
            "AND wallet_covenant_vault_intent.status = 'pending') " +
            "ORDER BY unlockAtMillis, vaultId LIMIT :maximumRows",
    )
    abstract suspend fun dueSavingsStatesForStatus(
        walletRootId: String,
        atMillis: Long,
        status: String,
        maximumRows: Int,
    ): List<VaultLifecycleStateEntity>

    /**
     * Allowlist vaults on chipnet whose pending update has reached its activation time, or whose
     * ready update has reached its expiry, skipping vaults that hold a pending intent. Each row
     * sorts by the time that made it due, so an update_pending row due at 100 comes before an
     * update_ready row expiring at 150.
     */
    @Transaction
    @Query(
        "SELECT * FROM wallet_covenant_vault candidate " +
            "WHERE candidate.walletRootId = :walletRootId AND candidate.network = 'chipnet' " +
            "AND candidate.templateId = 'allowlist_vault_v1' " +
            "AND (( candidate.status = 'update_pending' AND candidate.updateActivatesAtMillis IS NOT NULL " +
            "AND candidate.updateActivatesAtMillis <= :atMillis ) " +
            "OR ( candidate.status = 'update_ready' " +
            "AND candidate.updateExpiresAtMillis IS NOT NULL " +
            "AND candidate.updateExpiresAtMillis <= :atMillis )) " +
            "AND NOT EXISTS (SELECT 1 FROM wallet_covenant_vault_intent WHERE " +
            "wallet_covenant_vault_intent.walletRootId = candidate.walletRootId " +
            "AND wallet_covenant_vault_intent.vaultId = candidate.vaultId " +
            "AND wallet_covenant_vault_intent.status = 'pending') " +
            "ORDER BY CASE WHEN candidate.status = 'update_pending' " +
            "THEN candidate.updateActivatesAtMillis " +
            "ELSE candidate.updateExpiresAtMillis END, candidate.vaultId " +
            "LIMIT :maximumRows",
    )
    abstract suspend fun dueAllowlistStatesForStatus(
        walletRootId: String,
        atMillis: Long,
        status: String,
        maximumRows: Int,
    ): List<VaultLifecycleStateEntity>

    /**
     * Deletes every vault row of the wallet root; only the wallet_covenant_vault table is named in
     * this statement.
     */
    @Query("DELETE FROM wallet_covenant_vault WHERE walletRootId = :walletRootId")
    abstract suspend fun clearWallet(walletRootId: String)

    /**
     * True when the contract outpoint is already used by a different vault in the same wallet, or
     * by a vault in another wallet with a different covenantId. The same outpoint in another
     * wallet with an equal covenantId is not counted as a collision.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM wallet_covenant_vault " +
            "WHERE walletRootId = :walletRootId AND vaultId <> :vaultId " +
            "AND contractTransactionId = :contractTransactionId AND contractOutputIndex = :contractOutputIndex) " +
            "OR EXISTS(SELECT 1 FROM wallet_covenant_vault " +
            "WHERE walletRootId <> :walletRootId AND contractTransactionId = :contractTransactionId " +
            "AND contractOutputIndex = :contractOutputIndex AND covenantId <> :covenantId)",
    )
    protected abstract suspend fun hasProgrammableBackupBindingCollision(
        walletRootId: String,
        vaultId: String,
        contractTransactionId: String,
        contractOutputIndex: Long,
        covenantId: String,
    ): Boolean

    /**
     * Builds restore candidates by pairing each current row with the checkpoint whose hash equals
     * its previousStateHash. previous is null both when the row has no previous hash and when no
     * checkpoint with that hash is stored.
     */
    open suspend fun programmableBackupStates(
        walletRootId: String,
        maximumRows: Int,
    ): List<VaultLifecycleRestoreEntityCandidate> {
        return programmableBackupStateRows(walletRootId, maximumRows).map { current ->
            VaultLifecycleRestoreEntityCandidate(
                current = current,
                previous = current.columns.previousStateHash?.let { previousHash ->
                    checkpointByHash(
                        walletRootId = current.columns.walletRootId,
                        vaultId = current.columns.vaultId,
                        stateHash = previousHash,
                    )
                },
            )
        }
    }

    /**
     * Classifies candidates without writing. Like the restore itself, it throws ACTIVE_WORK if any
     * existing vault has a pending intent instead of returning a disposition for it.
     */
    open suspend fun preflightProgrammableBackupRestore(
        candidates: List<VaultLifecycleRestoreEntityCandidate>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> =
        programmableBackupRestoreDecisions(candidates)

    /**
     * Restores all or nothing: either every candidate is INSERT or IDEMPOTENT and the new ones are
     * written, or an exception aborts the transaction and nothing from this call remains.
     */
    @Transaction
    open suspend fun restoreProgrammableBackupFreshOrIdempotent(
        candidates: List<VaultLifecycleRestoreEntityCandidate>,
    ): ProgrammableBackupLifecycleRestoreWriteResult {
        // Decisions are recomputed inside the transaction, so they reflect the rows seen here
        // rather than those seen by an earlier preflight call.
        val decisions = programmableBackupRestoreDecisions(candidates)
        // Throws before the first insert, so a single rejected candidate leaves the database
        // untouched.
        requireInsertOrIdempotent(decisions)
        var inserted = 0
        // map keeps candidate order, so zip pairs each candidate with its own decision by
        // position.
        candidates.zip(decisions).forEach { (candidate, decision) ->
            if (decision.disposition != ProgrammableBackupLifecycleRestoreDisposition.INSERT) return@forEach
            // insertState ignores key collisions and reports -1. A row that appeared since
            // classification is treated as CONFLICT, and the exception rolls back this call's
            // earlier inserts.
            if (insertState(candidate.current) == -1L) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
            }
            // The previous checkpoint is written before the current one. Both inserts use ABORT,
            // so a checkpoint already on record throws and aborts the restore.
            candidate.previous?.let { insertCheckpoint(it) }
            insertCheckpoint(candidate.current.toCheckpointEntity())
            inserted += 1
        }
        // Three IDEMPOTENT candidates give Idempotent, while two INSERT and one IDEMPOTENT give
        // Applied(2). An empty candidate list also yields Idempotent.
        return if (inserted == 0) {
            ProgrammableBackupLifecycleRestoreWriteResult.Idempotent
        } else {
            ProgrammableBackupLifecycleRestoreWriteResult.Applied(inserted)
        }
    }

    /**
     * Decides each candidate in turn. A vault absent locally becomes INSERT unless its outpoint
     * collides, pending work throws, and a different immutable identity is CONFLICT. An identical
     * row is IDEMPOTENT only if its checkpoints also match. Otherwise the revisions decide.
     */
    private suspend fun programmableBackupRestoreDecisions(
        candidates: List<VaultLifecycleRestoreEntityCandidate>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> =
        candidates.map { candidate ->
            val current = candidate.current
            // The local row is found by the backup's wallet and vault id, whatever its revision.
            val stored = state(current.columns.walletRootId, current.columns.vaultId)
            val disposition = when {
                stored == null -> {
                    if (hasProgrammableBackupBindingCollision(
                            walletRootId = current.columns.walletRootId,
                            vaultId = current.columns.vaultId,
                            contractTransactionId = current.columns.contractTransactionId,
                            contractOutputIndex = current.columns.contractOutputIndex,
                            covenantId = current.columns.covenantId,
                        )
                    ) {
                        ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
                    } else {
                        ProgrammableBackupLifecycleRestoreDisposition.INSERT
                    }
                }
                // A pending intent ends the whole classification with ACTIVE_WORK instead of
                // producing a decision for this one candidate.
                hasPendingIntent(stored.columns.walletRootId, stored.columns.vaultId) ->
                    restoreFailure(ProgrammableBackupLifecycleRestoreFailure.ACTIVE_WORK)

                // For example, another templateId or covenantId under the same vaultId: such a row
                // is never overwritten from backup.
                !stored.columns.hasSameImmutableIdentity(current.columns) ->
                    ProgrammableBackupLifecycleRestoreDisposition.CONFLICT

                // The rows are equal, but the stored checkpoints at both the current and the
                // previous revision must also match what the backup carries.
                stored == current -> {
                    val storedCurrent = checkpointByRevision(
                        stored.columns.walletRootId,
                        stored.columns.vaultId,
                        stored.columns.revision,
                    )
                    // When the backup has no previous checkpoint this stays null and compares
                    // equal to the null candidate.previous.
                    val storedPrevious = candidate.previous?.let {
                        checkpointByRevision(it.columns.walletRootId, it.columns.vaultId, it.columns.revision)
                    }
                    if (
                        storedCurrent == current.toCheckpointEntity() &&
                        storedPrevious == candidate.previous
                    ) {
                        ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT
                    } else {
                        ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
                    }
                }
                // Same identity but different content. A stored revision of 9 against a backup
                // revision of 7 is STALE, and 7 against 7 is CONFLICT. A stored 5 against a backup
                // 7 needs reconciliation because the backup is ahead of local history.
                stored.columns.revision > current.columns.revision ->
                    ProgrammableBackupLifecycleRestoreDisposition.STALE
                stored.columns.revision == current.columns.revision ->
                    ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
                else -> ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
            }
            // localRevision is null exactly when the vault had no local row.
            ProgrammableBackupLifecycleRestoreDecision(
                target = ProgrammableBackupLifecycleRestoreTarget.VAULT,
                walletRootId = current.columns.walletRootId,
                instanceId = current.columns.vaultId,
                backupRevision = current.columns.revision,
                localRevision = stored?.columns?.revision,
                disposition = disposition,
            )
        }

    /**
     * The order decides which failure is reported when several apply: CONFLICT wins over
     * STALE_BACKUP, which wins over RECONCILIATION_REQUIRED.
     */
    private fun requireInsertOrIdempotent(
        decisions: List<ProgrammableBackupLifecycleRestoreDecision>,
    ) {
        if (decisions.any { it.disposition == ProgrammableBackupLifecycleRestoreDisposition.CONFLICT })
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        if (decisions.any { it.disposition == ProgrammableBackupLifecycleRestoreDisposition.STALE })
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.STALE_BACKUP)
        if (decisions.any {
                it.disposition ==
                    ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
            }
        ) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.RECONCILIATION_REQUIRED)
        }
    }

    /**
     * Returns Nothing, so it can stand in when branches and expressions that otherwise need a
     * value of another type.
     */
    private fun restoreFailure(
        failure: ProgrammableBackupLifecycleRestoreFailure,
    ): Nothing = throw ProgrammableBackupLifecycleRestoreException(failure)

    /**
     * Builds the checkpoint that mirrors a state's columns and hash; register and the restore
     * compare checkpoints built this way with stored ones.
     */
    private fun VaultLifecycleStateEntity.toCheckpointEntity(): VaultLifecycleCheckpointEntity =
        VaultLifecycleCheckpointEntity(
            columns = columns,
            stateHash = stateHash,
        )

    /**
     * Identity match plus the same expected revision and state hash, meaning the intent was built
     * on the generation the event departs from.
     */
    private fun VaultLifecycleIntentEntity.matchesObservationBinding(
        event: VaultLifecycleEventEntity,
    ): Boolean =
        matchesObservationIdentity(event) &&
            expectedRevision == event.expectedRevision &&
            expectedStateHash == event.expectedStateHash

    /**
     * Compares the fields that name the spend (vault, operation, consumed outpoint and
     * transaction), but not the generation it was built on.
     */
    private fun VaultLifecycleIntentEntity.matchesObservationIdentity(
        event: VaultLifecycleEventEntity,
    ): Boolean =
        walletRootId == event.walletRootId &&
            vaultId == event.vaultId &&
            operation == event.operation &&
            consumedTransactionId == event.consumedTransactionId &&
            consumedOutputIndex == event.consumedOutputIndex &&
            transactionId == event.transactionId

    /**
     * True when this checkpoint is the generation the intent was created against, by revision and
     * hash.
     */
    private fun VaultLifecycleCheckpointEntity.matchesIntentGeneration(
        intent: VaultLifecycleIntentEntity,
    ): Boolean =
        columns.walletRootId == intent.walletRootId &&
            columns.vaultId == intent.vaultId &&
            columns.revision == intent.expectedRevision &&
            stateHash == intent.expectedStateHash

    /**
     * An intent is bound to a state only if it is still pending and unresolved and expects exactly
     * that revision and hash. It must also consume the state's contract outpoint, hold the
     * matching key, and have an operation the state's template and status allow.
     */
    private fun VaultLifecycleIntentEntity.isPendingBoundTo(
        state: VaultLifecycleStateEntity,
    ): Boolean =
        walletRootId == state.columns.walletRootId &&
            vaultId == state.columns.vaultId &&
            status == "pending" &&
            resolvedAtMillis == null &&
            expectedRevision == state.columns.revision &&
            expectedStateHash == state.stateHash &&
            consumedTransactionId == state.columns.contractTransactionId &&
            consumedOutputIndex == state.columns.contractOutputIndex &&
            activeOutpointKey == state.columns.activeOutpointKey() &&
            state.columns.acceptsIntentOperation(operation)

    /**
     * Compares every column plus the hash, which is stricter than matching by revision alone.
     */
    private fun VaultLifecycleCheckpointEntity.matches(state: VaultLifecycleStateEntity): Boolean =
        columns == state.columns && stateHash == state.stateHash

    /**
     * Checks that the event describes the step from expected to next: its expected pair equals the
     * current generation, its result pair equals the next one, and next keeps the same wallet and
     * vault ids.
     */
    private fun VaultLifecycleEventEntity.matchesWrite(
        expected: VaultLifecycleStateEntity,
        next: VaultLifecycleStateEntity,
    ): Boolean =
        walletRootId == expected.columns.walletRootId &&
            vaultId == expected.columns.vaultId &&
            expectedRevision == expected.columns.revision &&
            expectedStateHash == expected.stateHash &&
            resultRevision == next.columns.revision &&
            resultStateHash == next.stateHash &&
            next.columns.walletRootId == expected.columns.walletRootId &&
            next.columns.vaultId == expected.columns.vaultId

    /**
     * The key is the transaction id, a colon and the output index, for example "txid:0".
     * registerIntent and applyObservation build the same string, so lookups by activeOutpointKey
     * line up.
     */
    private fun VaultLifecycleStateColumns.activeOutpointKey(): String =
        "$contractTransactionId:$contractOutputIndex"

    /**
     * These fields must never change for a vault; revision, status and the contract outpoint are
     * not compared.
     */
    private fun VaultLifecycleStateColumns.hasSameImmutableIdentity(
        other: VaultLifecycleStateColumns,
    ): Boolean =
        schemaVersion == other.schemaVersion &&
            vaultId == other.vaultId &&
            walletRootId == other.walletRootId &&
            templateId == other.templateId &&
            network == other.network &&
            variant == other.variant &&
            artifactProfile == other.artifactProfile &&
            covenantId == other.covenantId

    /**
     * Same contract outpoint; applyObservation uses it to check that an older generation spent the
     * outpoint the vault holds now.
     */
    private fun VaultLifecycleStateColumns.hasSameContractOutpoint(
        other: VaultLifecycleStateColumns,
    ): Boolean =
        contractTransactionId == other.contractTransactionId &&
            contractOutputIndex == other.contractOutputIndex

    // Which vault template and status allow an intent with the given operation.
    private fun VaultLifecycleStateColumns.acceptsIntentOperation(operation: String): Boolean =
        when (operation) {
            "allowlist_activate" ->
                templateId == "allowlist_vault_v1" && status == "update_ready"
            "allowlist_cancel" ->
                templateId == "allowlist_vault_v1" &&
                    (status == "update_pending" || status == "update_ready")
            "allowlist_spend", "allowlist_propose" ->
                templateId == "allowlist_vault_v1" && status == "active"
            "allowlist_recovery" ->
                templateId == "allowlist_vault_v1" &&
                    (status == "active" || status == "update_pending" || status == "update_ready")
            "savings_recovery" ->
                templateId == "savings_timelock_v1" &&
                    variant.endsWith("-recoverable") &&
                    (status == "locked" || status == "mature_ready")
            "savings_mature" ->
                templateId == "savings_timelock_v1" && status == "mature_ready"
            else -> false
        }

    /**
     * Registers a new vault with its first checkpoint, or reports whether an existing vault with
     * the same key already matches.
     */
    @Transaction
    open suspend fun register(
        state: VaultLifecycleStateEntity,
        checkpoint: VaultLifecycleCheckpointEntity,
    ): VaultLifecycleWriteResult {
        // IGNORE turns a key collision into -1 instead of an exception, so the existing rows can
        // be compared below.
        if (insertState(state) != -1L) {
            insertCheckpoint(checkpoint)
            return VaultLifecycleWriteResult.Applied
        }
        val storedState = state(state.columns.walletRootId, state.columns.vaultId)
        // The checkpoint at the same revision must also match; an equal state with a different
        // checkpoint is still Conflict.
        val storedCheckpoint = checkpointByRevision(
            state.columns.walletRootId,
            state.columns.vaultId,
            state.columns.revision,
        )
        return if (storedState == state && storedCheckpoint == checkpoint) {
            VaultLifecycleWriteResult.Idempotent
        } else {
            VaultLifecycleWriteResult.Conflict
        }
    }

    /**
     * Moves a vault from expected to next for reorg, reschedule or observe_unspent events, and any
     * other eventType is Conflict. All checks run before the first write, so every Conflict return
     * leaves the database unchanged.
     */
    @Transaction
    open suspend fun apply(
        expected: VaultLifecycleStateEntity,
        next: VaultLifecycleStateEntity,
        checkpoint: VaultLifecycleCheckpointEntity,
        event: VaultLifecycleEventEntity,
    ): VaultLifecycleWriteResult {
        // Replay detection: if either the id or the hash is known, the call is Idempotent only
        // when both lookups return this exact event. An id reused with other content, or a hash
        // under another id, is Conflict.
        val existingEvent = eventById(event.walletRootId, event.vaultId, event.eventId)
        val existingEventHash =
            eventByHash(event.walletRootId, event.vaultId, event.eventHash)
        if (existingEvent != null || existingEventHash != null) {
            return if (existingEvent == event && existingEventHash == event) {
                VaultLifecycleWriteResult.Idempotent
            } else {
                VaultLifecycleWriteResult.Conflict
            }
        }
        // The stored row must equal expected exactly, so a concurrent write that moved the
        // revision on makes this call Conflict.
        val stored = state(expected.columns.walletRootId, expected.columns.vaultId)
            ?: return VaultLifecycleWriteResult.Conflict
        if (stored != expected) return VaultLifecycleWriteResult.Conflict
        // The expected generation must have its checkpoint on record, and the supplied checkpoint
        // must describe next.
        val storedCheckpoint = checkpointByRevision(
            expected.columns.walletRootId,
            expected.columns.vaultId,
            expected.columns.revision,
        ) ?: return VaultLifecycleWriteResult.Conflict
        if (!storedCheckpoint.matches(expected) || !checkpoint.matches(next)) {
            return VaultLifecycleWriteResult.Conflict
        }
        if (!event.matchesWrite(expected, next)) return VaultLifecycleWriteResult.Conflict
        // The intent currently holding the vault's contract outpoint, if there is one.
        val outpointKey = stored.columns.activeOutpointKey()
        val activeIntent = activeIntentByOutpoint(
            stored.columns.walletRootId,
            stored.columns.vaultId,
            outpointKey,
        )
        // On reorg, the holding intent must be bound to the stored generation and created no later
        // than the event; it is cancelled after the writes.
        if (event.eventType == "reorg") {
            if (
                activeIntent != null &&
                (!activeIntent.isPendingBoundTo(stored) ||
                    event.occurredAtMillis < activeIntent.createdAtMillis)
            ) return VaultLifecycleWriteResult.Conflict
        } else if (event.eventType == "reschedule" || event.eventType == "observe_unspent") {
            // A pending intent may only follow the write while the contract outpoint stays unchanged.
            if (
                activeIntent != null &&
                (!activeIntent.isPendingBoundTo(stored) ||
                    next.columns.contractTransactionId !=
                    stored.columns.contractTransactionId ||
                    next.columns.contractOutputIndex !=
                    stored.columns.contractOutputIndex ||
                    !next.columns.acceptsIntentOperation(activeIntent.operation))
            ) return VaultLifecycleWriteResult.Conflict
        } else {
            // Unknown event types are rejected rather than applied.
            return VaultLifecycleWriteResult.Conflict
        }
        // updateState matches by primary key and returns the number of rows replaced; anything but
        // 1 returns Conflict before any insert.
        if (updateState(next) != 1) return VaultLifecycleWriteResult.Conflict
        // Both inserts use ABORT, so an existing checkpoint or event with the same key throws and
        // also rolls back the state update.
        insertCheckpoint(checkpoint)
        insertEvent(event)
        if (activeIntent != null) {
            // Reorg cancels the holding intent, stamping it with the event time and clearing its
            // outpoint key, which frees the outpoint.
            if (event.eventType == "reorg") {
                val updated = compareAndSetIntentStatus(
                    walletRootId = activeIntent.walletRootId,
                    vaultId = activeIntent.vaultId,
                    intentId = activeIntent.intentId,
                    expectedStatus = "pending",
                    newStatus = "cancelled",
                    resolvedAtMillis = event.occurredAtMillis,
                )
                // Zero rows means the intent left pending between the read and this write.
                // Throwing rolls back the state, checkpoint and event written above.
                if (updated != 1) {
                    throw VaultLifecycleAtomicConflictException()
                }
            } else {
                // Otherwise the intent moves with the state. The update succeeds only if every
                // bound field is still as read, and only its expected revision and hash change.
                val updated = rebindPendingIntent(
                    walletRootId = activeIntent.walletRootId,
                    vaultId = activeIntent.vaultId,
                    intentId = activeIntent.intentId,
                    expectedRevision = activeIntent.expectedRevision,
                    expectedStateHash = activeIntent.expectedStateHash,
                    consumedTransactionId = activeIntent.consumedTransactionId,
                    consumedOutputIndex = activeIntent.consumedOutputIndex,
                    activeOutpointKey = outpointKey,
                    nextRevision = next.columns.revision,
                    nextStateHash = next.stateHash,
                )
                if (updated != 1) {
                    throw VaultLifecycleAtomicConflictException()
                }
            }
        }
        // Keeps at most 32 checkpoints and 128 events for the vault after each applied write.
        pruneCheckpoints(next.columns.walletRootId, next.columns.vaultId, 32)
        pruneEvents(next.columns.walletRootId, next.columns.vaultId, 128)
        return VaultLifecycleWriteResult.Applied
    }

    /**
     * Records that a transaction spending the vault's contract outpoint was seen, either matching
     * intent matchedIntentId or, with no intent, as an external_spend. All checks run before the
     * writes. Then state, checkpoint and event are stored, the matched intent becomes observed,
     * and any other intent holding the outpoint is cancelled.
     */
    @Transaction
    open suspend fun applyObservation(
        expected: VaultLifecycleStateEntity,
        next: VaultLifecycleStateEntity,
        checkpoint: VaultLifecycleCheckpointEntity,
        event: VaultLifecycleEventEntity,
        matchedIntentId: String?,
    ): VaultLifecycleWriteResult {
        // Only transition_observed with operation, transaction and consumed outpoint set is
        // accepted. A matched intent and external_spend exclude each other, so an id with
        // external_spend, or no id with another operation, is Conflict.
        if (
            event.eventType != "transition_observed" ||
            event.operation == null ||
            event.transactionId == null ||
            event.consumedTransactionId == null ||
            event.consumedOutputIndex == null ||
            (matchedIntentId == null && event.operation != "external_spend") ||
            (matchedIntentId != null && event.operation == "external_spend")
        ) return VaultLifecycleWriteResult.Conflict
        // Asks for 129 rows so that a result of 129 shows the list was cut above the limit of 128.
        val intentsByTransaction = intentsByTransaction(
            walletRootId = event.walletRootId,
            vaultId = event.vaultId,
            transactionId = requireNotNull(event.transactionId),
            maximumRows = 129,
        )
        // More than 128 intents for the vault, more than 128 for this transaction, or any returned
        // row not for this wallet, vault and transaction is Conflict.
        if (
            intentCount(event.walletRootId, event.vaultId) > 128 ||
            intentsByTransaction.size > 128 ||
            intentsByTransaction.any {
                it.walletRootId != event.walletRootId ||
                    it.vaultId != event.vaultId ||
                    it.transactionId != event.transactionId
            }
        ) return VaultLifecycleWriteResult.Conflict
        // An external spend must not share its transaction with any recorded intent.
        if (
            matchedIntentId == null &&
            intentsByTransaction.isNotEmpty()
        ) return VaultLifecycleWriteResult.Conflict
        // With a matched intent, every intent recorded for this transaction must describe the same
        // spend.
        if (
            matchedIntentId != null &&
            intentsByTransaction.any { !it.matchesObservationIdentity(event) }
        ) return VaultLifecycleWriteResult.Conflict
        // The pending intents for this transaction, reused for the generation check and for the
        // cancelled or expired path.
        val uniquePendingGenerations = intentsByTransaction
            .filter { it.status == "pending" }
        // Every pending intent for the transaction must have been built on the generation the
        // event departs from.
        if (
            matchedIntentId != null &&
            uniquePendingGenerations.any {
                it.expectedRevision != event.expectedRevision ||
                    it.expectedStateHash != event.expectedStateHash
            }
        ) return VaultLifecycleWriteResult.Conflict
        // Replay handling runs after the intent checks, so a replayed event is still validated
        // against the current intents.
        val existingEvent = eventById(event.walletRootId, event.vaultId, event.eventId)
        val existingEventHash =
            eventByHash(event.walletRootId, event.vaultId, event.eventHash)
        if (existingEvent != null || existingEventHash != null) {
            // Both lookups must return this exact event; anything else is Conflict.
            if (existingEvent != event || existingEventHash != event) {
                return VaultLifecycleWriteResult.Conflict
            }
            // A replayed external spend is Idempotent once the event itself matches.
            if (matchedIntentId == null) return VaultLifecycleWriteResult.Idempotent
            // For a matched intent, a replay is Idempotent only if the intent looks exactly as a
            // first call would have left it. It must be observed, resolved at the event time, with
            // its outpoint key cleared and the event's binding.
            val stored = intentsByTransaction.singleOrNull {
                it.intentId == matchedIntentId
            }
            return if (
                stored != null &&
                stored.matchesObservationBinding(event) &&
                stored.status == "observed" &&
                stored.resolvedAtMillis == event.occurredAtMillis &&
                stored.activeOutpointKey == null &&
                event.occurredAtMillis >= stored.createdAtMillis
            ) VaultLifecycleWriteResult.Idempotent
            else VaultLifecycleWriteResult.Conflict
        }
        // From here the checks mirror apply: the stored row equals expected, the checkpoints
        // match, and the event describes the step.
        val stored = state(expected.columns.walletRootId, expected.columns.vaultId)
            ?: return VaultLifecycleWriteResult.Conflict
        if (stored != expected) return VaultLifecycleWriteResult.Conflict
        val storedCheckpoint = checkpointByRevision(
            expected.columns.walletRootId,
            expected.columns.vaultId,
            expected.columns.revision,
        ) ?: return VaultLifecycleWriteResult.Conflict
        if (!storedCheckpoint.matches(expected) || !checkpoint.matches(next)) {
            return VaultLifecycleWriteResult.Conflict
        }
        if (!event.matchesWrite(expected, next)) return VaultLifecycleWriteResult.Conflict
        // A matched id that is missing from this transaction's intents makes the whole method
        // return Conflict through the elvis return.
        val observedIntent = matchedIntentId?.let { intentId ->
            intentsByTransaction.singleOrNull { it.intentId == intentId }
                ?: return VaultLifecycleWriteResult.Conflict
        }
        // The matched intent must describe this spend and be pending, cancelled or expired. It
        // must also be created no later than the event and have an operation the stored state
        // still accepts.
        if (
            observedIntent != null &&
            (
                !observedIntent.matchesObservationIdentity(event) ||
                    observedIntent.status !in setOf("pending", "cancelled", "expired") ||
                    event.occurredAtMillis < observedIntent.createdAtMillis ||
                    !stored.columns.acceptsIntentOperation(observedIntent.operation)
                )
        ) return VaultLifecycleWriteResult.Conflict
        if (observedIntent != null) {
            // The observed spend must consume the vault's current contract outpoint, both
            // transaction id and output index.
            if (event.consumedTransactionId != stored.columns.contractTransactionId) {
                return VaultLifecycleWriteResult.Conflict
            }
            if (
                event.consumedOutputIndex == null ||
                event.consumedOutputIndex != stored.columns.contractOutputIndex
            ) return VaultLifecycleWriteResult.Conflict
            // A pending match must be the only pending intent bound to this exact generation.
            when (observedIntent.status) {
                "pending" -> {
                    val bindings = intentsByTransaction.filter {
                        it.status == "pending" &&
                            it.matchesObservationBinding(event)
                    }
                    if (
                        bindings.size != 1 ||
                        bindings.single().intentId != observedIntent.intentId
                    ) return VaultLifecycleWriteResult.Conflict
                }
                "cancelled", "expired" -> {
                    // A cancelled or expired intent can be observed only while no intent for the
                    // transaction is pending.
                    if (uniquePendingGenerations.isNotEmpty()) {
                        return VaultLifecycleWriteResult.Conflict
                    }
                    // Among cancelled or expired intents created no later than the event, the
                    // newest is picked. Each candidate's generation checkpoint must exist and
                    // agree with the vault's identity, outpoint and operation. Otherwise the
                    // non-local return inside the lambda ends the whole method with Conflict.
                    val newest = intentsByTransaction
                        .filter {
                            if (
                                it.status !in setOf("cancelled", "expired") ||
                                event.occurredAtMillis < it.createdAtMillis
                            ) return@filter false
                            val generation = checkpointByRevision(
                                it.walletRootId,
                                it.vaultId,
                                it.expectedRevision,
                            ) ?: return VaultLifecycleWriteResult.Conflict
                            if (
                                !generation.matchesIntentGeneration(it) ||
                                !generation.columns.hasSameImmutableIdentity(
                                    stored.columns
                                ) ||
                                !generation.columns.hasSameContractOutpoint(
                                    stored.columns
                                ) ||
                                !generation.columns.acceptsIntentOperation(
                                    it.operation,
                                )
                            ) return VaultLifecycleWriteResult.Conflict
                            true
                        }
                        .maxWithOrNull(
                            compareBy<VaultLifecycleIntentEntity> { it.expectedRevision }
                                .thenBy { it.createdAtMillis }
                                .thenBy { it.intentId },
                        )
                    // With A at revision 4 created at 100 and B at revision 5 created at 90, B
                    // wins on revision, so observing A is Conflict. Equal revisions fall back to
                    // creation time, then intentId.
                    if (newest?.intentId != observedIntent.intentId) {
                        return VaultLifecycleWriteResult.Conflict
                    }
                }
                else -> return VaultLifecycleWriteResult.Conflict
            }
        }
        // Built from the event's consumed outpoint; when an intent is matched, the checks above
        // tie it to the stored contract outpoint.
        val outpointKey = "${event.consumedTransactionId}:${event.consumedOutputIndex}"
        val activeIntent = activeIntentByOutpoint(
            event.walletRootId,
            event.vaultId,
            outpointKey,
        )
        // Any intent holding the outpoint must be bound to the stored generation and created no
        // later than the event.
        if (
            activeIntent != null &&
            (!activeIntent.isPendingBoundTo(stored) ||
                event.occurredAtMillis < activeIntent.createdAtMillis)
        ) return VaultLifecycleWriteResult.Conflict
        // A pending match must itself be the intent that holds the outpoint.
        if (
            observedIntent != null &&
            observedIntent.status == "pending" &&
            activeIntent?.intentId != observedIntent.intentId
        ) return VaultLifecycleWriteResult.Conflict
        // Writes start here. A failed state update returns Conflict before anything else is
        // written, while later failures throw and roll the transaction back.
        if (updateState(next) != 1) return VaultLifecycleWriteResult.Conflict
        insertCheckpoint(checkpoint)
        insertEvent(event)
        if (observedIntent != null) {
            // Compare-and-set on every field read earlier, including the prior resolvedAtMillis.
            // It rebinds the intent to the event's expected generation and marks it observed at
            // the event time.
            val updated = observeIntent(
                walletRootId = observedIntent.walletRootId,
                vaultId = observedIntent.vaultId,
                intentId = observedIntent.intentId,
                expectedStatus = observedIntent.status,
                intentExpectedRevision = observedIntent.expectedRevision,
                intentExpectedStateHash = observedIntent.expectedStateHash,
                operation = observedIntent.operation,
                transactionId = observedIntent.transactionId,
                consumedTransactionId = observedIntent.consumedTransactionId,
                consumedOutputIndex = observedIntent.consumedOutputIndex,
                expectedResolvedAtMillis = observedIntent.resolvedAtMillis,
                activeOutpointKey = outpointKey,
                eventExpectedRevision = event.expectedRevision,
                eventExpectedStateHash = event.expectedStateHash,
                resolvedAtMillis = event.occurredAtMillis,
            )
            if (updated != 1) {
                throw VaultLifecycleAtomicConflictException()
            }
        }
        // A different intent still holding the outpoint, for instance when a cancelled intent was
        // observed, is cancelled because its outpoint is now spent.
        if (activeIntent != null && activeIntent.intentId != observedIntent?.intentId) {
            val updated = compareAndSetIntentStatus(
                walletRootId = activeIntent.walletRootId,
                vaultId = activeIntent.vaultId,
                intentId = activeIntent.intentId,
                expectedStatus = "pending",
                newStatus = "cancelled",
                resolvedAtMillis = event.occurredAtMillis,
            )
            if (updated != 1) {
                throw VaultLifecycleAtomicConflictException()
            }
        }
        // Same history limits as apply: 32 checkpoints and 128 events per vault.
        pruneCheckpoints(next.columns.walletRootId, next.columns.vaultId, 32)
        pruneEvents(next.columns.walletRootId, next.columns.vaultId, 128)
        return VaultLifecycleWriteResult.Applied
    }

    /**
     * Adds a pending intent for the vault's current generation; every check runs before the single
     * insert.
     */
    @Transaction
    open suspend fun registerIntent(intent: VaultLifecycleIntentEntity): VaultLifecycleWriteResult {
        // New intents must be pending and unresolved, and carry the key built from their consumed
        // outpoint, so output 1 of transaction T must carry "T:1".
        if (
            intent.status != "pending" ||
            intent.resolvedAtMillis != null ||
            intent.activeOutpointKey !=
            "${intent.consumedTransactionId}:${intent.consumedOutputIndex}"
        ) return VaultLifecycleWriteResult.Conflict
        // The vault must exist, and its current revision must have a checkpoint that matches the
        // row.
        val state = state(intent.walletRootId, intent.vaultId)
            ?: return VaultLifecycleWriteResult.Conflict
        val generation = checkpointByRevision(
            intent.walletRootId,
            intent.vaultId,
            state.columns.revision,
        ) ?: return VaultLifecycleWriteResult.Conflict
        if (!generation.matches(state)) return VaultLifecycleWriteResult.Conflict
        // The intent must target exactly the current generation and spend the current contract
        // outpoint.
        if (
            state.columns.revision != intent.expectedRevision ||
            state.stateHash != intent.expectedStateHash ||
            state.columns.contractTransactionId != intent.consumedTransactionId ||
            state.columns.contractOutputIndex != intent.consumedOutputIndex
        ) return VaultLifecycleWriteResult.Conflict
        if (!state.columns.acceptsIntentOperation(intent.operation)) {
            return VaultLifecycleWriteResult.Conflict
        }
        // Idempotency is checked after the generation checks, so a replay against a vault that has
        // since moved on is Conflict.
        val existing = intent(intent.walletRootId, intent.vaultId, intent.intentId)
        if (existing != null) {
            return if (existing == intent) VaultLifecycleWriteResult.Idempotent
            else VaultLifecycleWriteResult.Conflict
        }
        // At most 128 intents per vault, counting every status, so the 129th is refused.
        if (intentCount(intent.walletRootId, intent.vaultId) >= 128) {
            return VaultLifecycleWriteResult.Conflict
        }
        // Only one intent is allowed per transaction and state hash.
        if (
            intentByTransaction(
                walletRootId = intent.walletRootId,
                vaultId = intent.vaultId,
                transactionId = intent.transactionId,
                expectedStateHash = intent.expectedStateHash,
            ) != null
        ) return VaultLifecycleWriteResult.Conflict
        // Only one intent may hold an outpoint at a time; resolved intents have their key cleared
        // and do not block.
        if (
            activeIntentByOutpoint(
                walletRootId = intent.walletRootId,
                vaultId = intent.vaultId,
                activeOutpointKey = requireNotNull(intent.activeOutpointKey),
            ) != null
        ) return VaultLifecycleWriteResult.Conflict
        // The -1 check turns an insert that reports no row id into Conflict.
        return if (insertIntent(intent) == -1L) VaultLifecycleWriteResult.Conflict
        else VaultLifecycleWriteResult.Applied
    }

    /**
     * Moves one intent from expected to next status. Only status and resolvedAtMillis are written,
     * and the outpoint key is cleared.
     */
    @Transaction
    open suspend fun resolveIntent(
        expected: VaultLifecycleIntentEntity,
        next: VaultLifecycleIntentEntity,
    ): VaultLifecycleWriteResult {
        val stored = intent(expected.walletRootId, expected.vaultId, expected.intentId)
            ?: return VaultLifecycleWriteResult.Conflict
        // A retry after a successful call finds the stored row equal to next and gets Idempotent.
        if (stored == next) return VaultLifecycleWriteResult.Idempotent
        if (stored != expected) return VaultLifecycleWriteResult.Conflict
        // next.resolvedAtMillis must be set, or requireNotNull throws IllegalArgumentException;
        // the update also requires the status to still equal expected.status.
        val updated = compareAndSetIntentStatus(
            walletRootId = expected.walletRootId,
            vaultId = expected.vaultId,
            intentId = expected.intentId,
            expectedStatus = expected.status,
            newStatus = next.status,
            resolvedAtMillis = requireNotNull(next.resolvedAtMillis),
        )
        return if (updated == 1) VaultLifecycleWriteResult.Applied else VaultLifecycleWriteResult.Conflict
    }

    /**
     * IGNORE returns -1 on a key collision instead of throwing; register and the restore rely on
     * that value.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertState(entity: VaultLifecycleStateEntity): Long

    /**
     * ABORT throws on a duplicate key, which rolls back the calling transaction's writes.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertCheckpoint(entity: VaultLifecycleCheckpointEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertEvent(entity: VaultLifecycleEventEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertIntent(entity: VaultLifecycleIntentEntity): Long

    /**
     * Returns the number of rows updated: 1 when the primary key exists and 0 when it does not.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun updateState(entity: VaultLifecycleStateEntity): Int

    /**
     * Compare-and-set: it changes the row only while its status still equals expectedStatus, and
     * the updated row always has activeOutpointKey cleared.
     */
    @Query(
        "UPDATE wallet_covenant_vault_intent " +
            "SET status = :newStatus, resolvedAtMillis = :resolvedAtMillis, activeOutpointKey = NULL " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND intentId = :intentId " +
            "AND status = :expectedStatus",
    )
    protected abstract suspend fun compareAndSetIntentStatus(
        walletRootId: String,
        vaultId: String,
        intentId: String,
        expectedStatus: String,
        newStatus: String,
        resolvedAtMillis: Long,
    ): Int

    /**
     * Rebinds a pending intent to a new generation. Every guard column must still hold the value
     * read, so any concurrent change makes it return 0.
     */
    @Query(
        "UPDATE wallet_covenant_vault_intent " +
            "SET expectedRevision = :nextRevision, expectedStateHash = :nextStateHash " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND intentId = :intentId " +
            "AND status = 'pending' AND resolvedAtMillis IS NULL " +
            "AND expectedRevision = :expectedRevision " +
            "AND expectedStateHash = :expectedStateHash " +
            "AND consumedTransactionId = :consumedTransactionId " +
            "AND consumedOutputIndex = :consumedOutputIndex " +
            "AND activeOutpointKey = :activeOutpointKey",
    )
    protected abstract suspend fun rebindPendingIntent(
        walletRootId: String,
        vaultId: String,
        intentId: String,
        expectedRevision: Long,
        expectedStateHash: String,
        consumedTransactionId: String,
        consumedOutputIndex: Long,
        activeOutpointKey: String,
        nextRevision: Long,
        nextStateHash: String,
    ): Int

    /**
     * Marks an intent observed and rewrites its binding to the event's generation. The WHERE
     * clause matches every field read earlier, treats a null transactionId or resolvedAtMillis as
     * equal to null, and accepts a cleared or identical outpoint key.
     */
    @Query(
        "UPDATE wallet_covenant_vault_intent " +
            "SET status = 'observed', resolvedAtMillis = :resolvedAtMillis, activeOutpointKey = NULL, " +
            "expectedRevision = :eventExpectedRevision, expectedStateHash = :eventExpectedStateHash, " +
            "operation = :operation, transactionId = :transactionId, " +
            "consumedTransactionId = :consumedTransactionId, consumedOutputIndex = :consumedOutputIndex " +
            "WHERE walletRootId = :walletRootId AND vaultId = :vaultId " +
            "AND intentId = :intentId AND status = :expectedStatus " +
            "AND expectedRevision = :intentExpectedRevision " +
            "AND expectedStateHash = :intentExpectedStateHash " +
            "AND operation = :operation " +
            "AND consumedTransactionId = :consumedTransactionId " +
            "AND consumedOutputIndex = :consumedOutputIndex " +
            "AND ((:transactionId IS NULL AND transactionId IS NULL) " +
            "OR transactionId = :transactionId) " +
            "AND ((:expectedResolvedAtMillis IS NULL " +
            "AND resolvedAtMillis IS NULL) OR " +
            "resolvedAtMillis = :expectedResolvedAtMillis) " +
            "AND (activeOutpointKey IS NULL OR activeOutpointKey = :activeOutpointKey)",
    )
    protected abstract suspend fun observeIntent(
        walletRootId: String,
        vaultId: String,
        intentId: String,
        expectedStatus: String,
        intentExpectedRevision: Long,
        intentExpectedStateHash: String,
        operation: String,
        transactionId: String?,
        consumedTransactionId: String,
        consumedOutputIndex: Long,
        expectedResolvedAtMillis: Long?,
        activeOutpointKey: String,
        eventExpectedRevision: Long,
        eventExpectedStateHash: String,
        resolvedAtMillis: Long,
    ): Int

    /**
     * Deletes the vault's checkpoints whose revision is not among the highest maximumRows
     * revisions gathered by the union; ORDER BY and LIMIT apply to the union as a whole.
     */
    @Query(
        "DELETE FROM wallet_covenant_vault_state_checkpoint WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND "
            + "revision NOT IN (SELECT revision FROM wallet_covenant_vault WHERE walletRootId = :walletRootId AND vaultId = :vaultId UNION "
            + "SELECT revision FROM wallet_covenant_vault_intent WHERE walletRootId = :walletRootId AND vaultId = :vaultId UNION "
            + "SELECT previousRevision FROM wallet_covenant_vault WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND previousRevision IS NOT NULL UNION "
            + "SELECT currentRevision FROM wallet_covenant_vault WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND currentRevision IS NOT NULL "
            + "ORDER BY revision DESC LIMIT :maximumRows)",
    )
    protected abstract suspend fun pruneCheckpoints(walletRootId: String, vaultId: String, maximumRows: Int)

    /**
     * Keeps the maximumRows events with the highest resultRevision for the vault and deletes the
     * rest; apply and applyObservation pass 128.
     */
    @Query(
        "DELETE FROM wallet_covenant_vault_event WHERE walletRootId = :walletRootId AND vaultId = :vaultId AND eventId NOT IN " +
            "(SELECT eventId FROM wallet_covenant_vault_event WHERE walletRootId = :walletRootId AND vaultId = :vaultId ORDER BY resultRevision DESC LIMIT :maximumRows)",
    )
    protected abstract suspend fun pruneEvents(walletRootId: String, vaultId: String, maximumRows: Int)
}
