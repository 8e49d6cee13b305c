/*
 * Stores vault lifecycle states, checkpoints, event records and spend intents through a Room DAO,
 * and validates every input before it is written. State writes decode JSON with the codecs and
 * pass through validatedWrite, which checks the event binding, the revision step and agreement
 * with the native reducer. The DAO write then runs inside sqliteConflictAsResult, which turns
 * constraint or atomic-conflict exceptions into a Conflict result. Intents are tied to the exact
 * revision, state hash and contract outpoint of a vault; applyObservation reconciles an observed
 * spending transaction against them, and resolveIntent closes pending ones. A separate
 * programmable-backup path exports each state with its predecessor and validates batches,
 * reporting failures as ProgrammableBackupLifecycleRestoreException.
 */
package com.alnemex.android.wallet.vault

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreWriteResult
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupVaultLifecycleRestoreCandidate
import java.util.UUID

/**
 * Validation failures in public methods surface as IllegalArgumentException from require or
 * IllegalStateException from check. Expected races, such as a stale revision or a duplicate row,
 * come back as VaultLifecycleWriteResult.Conflict instead.
 */
class RoomVaultLifecycleStore(
    internal val database: VaultLifecycleDatabase,
) : VaultLifecycleCoordinatorStore {
    /**
     * Rejects a malformed wallet root id before the query and otherwise returns whatever the DAO
     * reports.
     */
    suspend fun protectedTemplatePresence(walletRootId: String): VaultLifecycleProtectedTemplatePresence {
        walletRootId.requireVaultIdentifier()
        val dao = database.vaultLifecycleDao()
        return dao.protectedTemplatePresence(walletRootId)
    }

    /**
     * Both the state row and the checkpoint row come from the same decoded state, so they always
     * carry the same revision and hash. Decode or initial-state validation errors throw, while DAO
     * constraint failures such as an existing vault become Conflict.
     */
    suspend fun register(stateJson: String): VaultLifecycleWriteResult {
        val state = VaultLifecycleStateCodec.decode(stateJson)
        state.state.validateInitial()
        return sqliteConflictAsResult {
            val dao = database.vaultLifecycleDao()
            dao.register(state.toStateEntity(), state.toCheckpointEntity())
        }
    }

    /**
     * Handles every event type except TransitionObserved, which must go through applyObservation
     * so that spend intents are reconciled. The checkpoint is built from the next state, so each
     * applied revision leaves a checkpoint behind.
     */
    override suspend fun apply(
        expectedStateJson: String,
        eventJson: String,
        nextStateJson: String,
    ): VaultLifecycleWriteResult {
        val write = validatedWrite(expectedStateJson, eventJson, nextStateJson)
        // Because the guard runs after validatedWrite, a TransitionObserved event is fully decoded
        // and reduced before it is rejected with IllegalArgumentException.
        require(write.event.event.type != VaultLifecycleEventType.TransitionObserved)
        return sqliteConflictAsResult {
            val dao = database.vaultLifecycleDao()
            dao.apply(
                expected = write.expected.toStateEntity(),
                next = write.next.toStateEntity(),
                checkpoint = write.next.toCheckpointEntity(),
                event = write.eventRecord.toEntity(),
            )
        }
    }

    /**
     * A null matchedIntentId means an external spend with no intent of ours. A non-null id must
     * name exactly one intent on the same transaction that is consistent with every other intent
     * on that transaction; any disagreement returns Conflict rather than throwing.
     */
    override suspend fun applyObservation(
        expectedStateJson: String,
        eventJson: String,
        nextStateJson: String,
        matchedIntentId: String?,
    ): VaultLifecycleWriteResult {
        // This gate repeats the binding checks without calling the native reducer. If any intent
        // already references the transaction, the call is classified as Conflict before
        // validatedWrite runs; a missing transactionId throws.
        if (matchedIntentId == null) {
            val expectedForGate = VaultLifecycleStateCodec.decode(expectedStateJson)
            val eventForGate = VaultLifecycleEventCodec.decode(eventJson).event
            require(eventForGate.type == VaultLifecycleEventType.TransitionObserved)
            require(eventForGate.operation == VaultLifecycleOperation.ExternalSpend)
            require(eventForGate.binding.vaultId == expectedForGate.state.vaultId)
            require(eventForGate.binding.expectedRevision == expectedForGate.state.revision)
            require(eventForGate.binding.expectedStateHash == expectedForGate.stateHash)
            val existingIntents = intentsByTransaction(
                walletRootId = expectedForGate.state.walletRootId,
                vaultId = expectedForGate.state.vaultId,
                transactionId = requireNotNull(eventForGate.transactionId),
            )
            if (existingIntents.isNotEmpty()) return VaultLifecycleWriteResult.Conflict
        }
        // Full validation runs again here, so the gate's checks are re-proved together with
        // revision, hash and reducer agreement.
        val write = validatedWrite(expectedStateJson, eventJson, nextStateJson)
        val event = write.event.event
        require(event.type == VaultLifecycleEventType.TransitionObserved)
        val operation = requireNotNull(event.operation)
        if (matchedIntentId == null) {
            require(operation == VaultLifecycleOperation.ExternalSpend)
            // For an external spend, applyObservationWrite receives a null intent id.
            return sqliteConflictAsResult {
                this.applyObservationWrite(write, null)
            }
        }
        // From here the observation must name a stored intent, and the expected state must still
        // permit that intent's operation.
        matchedIntentId.requireVaultIdentifier()
        require(write.expected.state.intentOperationAllowed(operation))
        val sameTransactionIntents = intentsByTransaction(
            walletRootId = write.expected.state.walletRootId,
            vaultId = write.expected.state.vaultId,
            transactionId = requireNotNull(event.transactionId),
        )
        val consumedOutpoint = requireNotNull(event.consumedOutpoint)
        // Every intent on this transaction must agree on the operation and the consumed outpoint.
        // For example, two intents with the same transaction id but different output indexes make
        // any observation of that transaction a Conflict.
        if (sameTransactionIntents.any {
                it.operation != operation || it.consumedOutpoint != consumedOutpoint
            }
        ) {
            return VaultLifecycleWriteResult.Conflict
        }
        // Pending intents are collected once; they are used below both for the binding check and
        // to block matching a cancelled or expired intent.
        val pendingAtExpected = sameTransactionIntents.filter {
            it.status == VaultLifecycleIntentStatus.Pending
        }
        // A pending intent bound to a different revision or hash than the expected state means the
        // vault has moved on since it was created, so the observation is refused.
        if (pendingAtExpected.any {
                it.expectedRevision != write.expected.state.revision ||
                    it.expectedStateHash != write.expected.stateHash
            }
        ) {
            return VaultLifecycleWriteResult.Conflict
        }
        // singleOrNull returns null for zero matches and also for more than one match, and both
        // cases become Conflict.
        val intent = sameTransactionIntents.singleOrNull { it.intentId == matchedIntentId }
            ?: return VaultLifecycleWriteResult.Conflict
        require(write.expected.state.intentOperationAllowed(intent.operation))
        // The matched intent must belong to this vault, agree with the event's operation, outpoint
        // and transaction, and spend the expected state's current contract outpoint. The event may
        // not predate the intent's creation; an event at 999 against an intent created at 1000 is
        // a Conflict.
        if (intent.walletRootId != write.expected.state.walletRootId ||
            intent.vaultId != write.expected.state.vaultId ||
            intent.operation != operation ||
            intent.consumedOutpoint != consumedOutpoint ||
            intent.transactionId != event.transactionId ||
            consumedOutpoint != write.expected.state.contractOutpoint ||
            event.occurredAtMillis < intent.createdAtMillis
        ) {
            return VaultLifecycleWriteResult.Conflict
        }
        return when (intent.status) {
            // A pending or observed intent must be bound to the expected revision and hash. It
            // must also be the only intent in its status bound there: two pending intents at
            // revision 7 with the same hash give a count of 2, which is a Conflict.
            VaultLifecycleIntentStatus.Pending,
            VaultLifecycleIntentStatus.Observed,
            -> if (
                intent.expectedRevision != write.expected.state.revision ||
                intent.expectedStateHash != write.expected.stateHash ||
                sameTransactionIntents.count {
                    it.status == intent.status &&
                        it.expectedRevision == write.expected.state.revision &&
                        it.expectedStateHash == write.expected.stateHash
                } != 1
            ) {
                VaultLifecycleWriteResult.Conflict
            } else {
                sqliteConflictAsResult { this.applyObservationWrite(write, matchedIntentId) }
            }

            // A cancelled or expired intent can be matched only while no intent on the transaction
            // is still pending, and only if no other eligible resolved intent ranks after it.
            VaultLifecycleIntentStatus.Cancelled,
            VaultLifecycleIntentStatus.Expired,
            -> {
                if (pendingAtExpected.isNotEmpty()) return VaultLifecycleWriteResult.Conflict
                // Resolved intents created no later than the event are each checked against the
                // checkpoint for their revision. The return inside map is non-local, so a single
                // missing or inconsistent checkpoint ends applyObservation with Conflict.
                val historical = sameTransactionIntents.filter { candidate ->
                    candidate.status in setOf(
                        VaultLifecycleIntentStatus.Cancelled,
                        VaultLifecycleIntentStatus.Expired,
                    ) && event.occurredAtMillis >= candidate.createdAtMillis
                }.map { candidate ->
                    val historicalState = checkpointByRevision(
                        candidate.walletRootId,
                        candidate.vaultId,
                        candidate.expectedRevision,
                    ) ?: return VaultLifecycleWriteResult.Conflict
                    // A historical checkpoint must hash to the intent's recorded hash and share
                    // the expected state's immutable identity. It must also hold the same contract
                    // outpoint as both the intent and the expected state, and must have permitted
                    // the intent's operation.
                    if (historicalState.stateHash != candidate.expectedStateHash ||
                        !historicalState.state.hasSameImmutableIdentity(write.expected.state) ||
                        historicalState.state.contractOutpoint != candidate.consumedOutpoint ||
                        historicalState.state.contractOutpoint != write.expected.state.contractOutpoint ||
                        !historicalState.state.intentOperationAllowed(candidate.operation)
                    ) {
                        return VaultLifecycleWriteResult.Conflict
                    }
                    candidate
                }
                // Only the most recent resolved intent may be matched.
                if (historical.maxWithOrNull(HistoricalIntentOrder)?.intentId != intent.intentId) {
                    // Rejected because HistoricalIntentOrder ranks another resolved intent after
                    // this one. With intents at revisions 4 and 5, only the revision-5 intent
                    // passes; at equal revisions the later createdAtMillis wins, then the greater
                    // intentId.
                    return VaultLifecycleWriteResult.Conflict
                }
                sqliteConflictAsResult {
                    this.applyObservationWrite(write, matchedIntentId)
                }
            }
        }
    }

    /**
     * Returns null when no row exists for the pair; there is no fallback to checkpoints.
     */
    override suspend fun state(walletRootId: String, vaultId: String): VaultLifecycleStoredState? {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        val dao = database.vaultLifecycleDao()
        return dao.state(walletRootId, vaultId)?.toStoredState()
    }

    /**
     * Exports each current state with its optional predecessor for backup, validating every pair
     * on the way out. The limit must be within 1..512.
     */
    suspend fun programmableBackupStates(
        walletRootId: String,
        limit: Int = 512,
    ): List<ProgrammableBackupVaultLifecycleRestoreCandidate> {
        walletRootId.requireVaultIdentifier()
        require(limit in 1..512)
        val dao = database.vaultLifecycleDao()
        // One extra row reveals a batch larger than the limit.
        val rows = dao.programmableBackupStates(walletRootId, limit + 1)
        // A batch larger than the limit fails with INVALID_BATCH instead of being truncated. With
        // the default of 512, the DAO is asked for 513 rows and any 513th row aborts the export.
        if (rows.size > limit) restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        return rows.map { row ->
            val current = row.current.toStoredState().state
            val previous = row.previous?.toStoredState()?.state
            // Uses check, so a broken predecessor link here throws IllegalStateException, not a
            // restore exception.
            current.checkExactProgrammableBackupPredecessor(previous)
            ProgrammableBackupVaultLifecycleRestoreCandidate(current, previous)
        }
    }

    /**
     * Runs the same batch validation as a restore, so a batch that passes preflight is at least
     * structurally valid for restoreProgrammableBackupFreshOrIdempotent.
     */
    suspend fun preflightProgrammableBackupRestore(
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> {
        val validated = validateProgrammableBackupRestoreBatch(candidates)
        val dao = database.vaultLifecycleDao()
        return dao.preflightProgrammableBackupRestore(validated)
    }

    /**
     * Validation failures are already ProgrammableBackupLifecycleRestoreException with
     * INVALID_BATCH. Only the two DAO conflict exceptions are wrapped here as CONFLICT, with the
     * original exception kept as the cause.
     */
    suspend fun restoreProgrammableBackupFreshOrIdempotent(
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ): ProgrammableBackupLifecycleRestoreWriteResult {
        val validated = validateProgrammableBackupRestoreBatch(candidates)
        return try {
            val dao = database.vaultLifecycleDao()
            dao.restoreProgrammableBackupFreshOrIdempotent(validated)
        } catch (cause: SQLiteConstraintException) {
            throw ProgrammableBackupLifecycleRestoreException(
                ProgrammableBackupLifecycleRestoreFailure.CONFLICT,
                cause,
            )
        } catch (cause: VaultLifecycleAtomicConflictException) {
            throw ProgrammableBackupLifecycleRestoreException(
                ProgrammableBackupLifecycleRestoreFailure.CONFLICT,
                cause,
            )
        }
    }

    /**
     * Revisions are positive, so 0 or a negative revision throws instead of querying.
     */
    override suspend fun checkpointByRevision(
        walletRootId: String,
        vaultId: String,
        revision: Long,
    ): VaultLifecycleStoredState? {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        require(revision > 0L)
        val dao = database.vaultLifecycleDao()
        return dao.checkpointByRevision(walletRootId, vaultId, revision)?.toStoredState()
    }

    /**
     * The hash is format-checked before the lookup, and null means no checkpoint with that hash
     * exists for the vault.
     */
    suspend fun checkpointByHash(
        walletRootId: String,
        vaultId: String,
        stateHash: String,
    ): VaultLifecycleStoredState? {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        stateHash.requireVaultHash()
        val dao = database.vaultLifecycleDao()
        return dao.checkpointByHash(walletRootId, vaultId, stateHash)?.toStoredState()
    }

    /**
     * Covers every template in DueStatusesByTemplate. atMillis must be non-negative and the limit
     * within 1..128.
     */
    override suspend fun dueStates(walletRootId: String, atMillis: Long, limit: Int): List<VaultLifecycleStoredState> {
        walletRootId.requireVaultIdentifier()
        require(atMillis >= 0L)
        requireQueryLimit(limit)
        return dueStatesForValidatedTemplates(
            walletRootId = walletRootId,
            atMillis = atMillis,
            templateIds = DueStatusesByTemplate.keys.toList(),
            limit = limit,
        )
    }

    /**
     * The template list must be non-empty, free of duplicates and limited to the two known
     * template ids. This allows dueStatesForValidatedTemplates to index DueStatusesByTemplate with
     * getValue.
     */
    override suspend fun dueStatesForTemplates(
        walletRootId: String,
        atMillis: Long,
        templateIds: List<String>,
        limit: Int,
    ): List<VaultLifecycleStoredState> {
        walletRootId.requireVaultIdentifier()
        require(atMillis >= 0L)
        requireQueryLimit(limit)
        require(templateIds.isNotEmpty())
        require(templateIds.distinct().size == templateIds.size)
        require(templateIds.all { it == "allowlist_vault_v1" || it == "savings_timelock_v1" })
        return dueStatesForValidatedTemplates(walletRootId, atMillis, templateIds, limit)
    }

    /**
     * The limit must be within 1..128; each entity is converted with toRecord without further
     * checks here.
     */
    suspend fun eventRecords(walletRootId: String, vaultId: String, limit: Int = 128): List<VaultLifecycleEventRecord> {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        requireQueryLimit(limit)
        val dao = database.vaultLifecycleDao()
        return dao.eventRecords(walletRootId, vaultId, limit).map { entity ->
            entity.toRecord()
        }
    }

    /**
     * Returns null when the vault itself has no current state, even if an intent row exists. A
     * returned intent is checked against the current state and throws if it does not fit.
     */
    suspend fun intent(walletRootId: String, vaultId: String, intentId: String): VaultLifecycleIntent? {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        intentId.requireVaultIdentifier()
        val current = state(walletRootId, vaultId) ?: return null
        val dao = database.vaultLifecycleDao()
        val entity = dao.intent(walletRootId, vaultId, intentId) ?: return null
        return entity.toIntent()?.also { intent -> requireReadableAgainst(intent, current) }
    }

    /**
     * Only a fresh pending intent with no resolution time is accepted. It must be bound to the
     * vault's current revision, hash and contract outpoint.
     */
    override suspend fun registerIntent(intent: VaultLifecycleIntent): VaultLifecycleWriteResult {
        intent.validate()
        require(intent.status == VaultLifecycleIntentStatus.Pending)
        require(intent.resolvedAtMillis == null)
        val current = state(intent.walletRootId, intent.vaultId)
            ?: return VaultLifecycleWriteResult.Conflict
        // A stale binding is an expected race, so it returns Conflict rather than throwing.
        if (current.state.revision != intent.expectedRevision ||
            current.stateHash != intent.expectedStateHash ||
            current.state.contractOutpoint != intent.consumedOutpoint
        ) return VaultLifecycleWriteResult.Conflict
        // Each template has a minimum contract value for intents, and an unknown template always
        // fails. An allowlist vault holding exactly 600_000 therefore throws, while 600_001
        // passes.
        require(
            when (current.state.templateId) {
                "allowlist_vault_v1" -> current.state.contractValue >= 600_001L
                "savings_timelock_v1" -> current.state.contractValue >= 250_001L
                else -> false
            },
        )
        require(current.state.intentOperationAllowed(intent.operation))
        return sqliteConflictAsResult { this.registerIntentWrite(intent) }
    }

    /**
     * Returns every intent on the vault that references the transaction. The transaction id must
     * be a valid hash.
     */
    override suspend fun intentsByTransaction(
        walletRootId: String,
        vaultId: String,
        transactionId: String,
    ): List<VaultLifecycleIntent> {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        transactionId.requireVaultHash()
        val dao = database.vaultLifecycleDao()
        // Fetching one row past the cap makes an overflow detectable.
        val entities = dao.intentsByTransaction(walletRootId, vaultId, transactionId, 129)
        // Beyond the 128-row cap on this query, the vault's total intent count must also be within
        // 128. Either overflow throws IllegalStateException instead of returning a partial list.
        check(dao.intentCount(walletRootId, vaultId) <= 128)
        check(entities.size <= 128)
        // Each row must echo the wallet, vault and transaction it was queried by.
        val intents = entities.map { entity -> entity.toIntent() }
        intents.forEach { intent ->
            require(intent.walletRootId == walletRootId)
            require(intent.vaultId == vaultId)
            require(intent.transactionId == transactionId)
        }
        return intents
    }

    /**
     * Returns an empty list when the vault has no state. Every returned intent must be bound to
     * the current state, so a pending intent left at an older revision makes this throw.
     */
    suspend fun pendingIntents(walletRootId: String, vaultId: String, limit: Int = 128): List<VaultLifecycleIntent> {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        requireQueryLimit(limit)
        val current = state(walletRootId, vaultId) ?: return emptyList()
        val dao = database.vaultLifecycleDao()
        val entities = dao.pendingIntents(walletRootId, vaultId, limit)
        val intents = entities.map { entity -> entity.toIntent() }
        intents.forEach { intent -> requireBoundTo(intent, current) }
        return intents
    }

    /**
     * Narrows intents to one transaction and one consumed outpoint. Each result is re-checked
     * against both filters and must be a pending intent bound to the current state.
     */
    suspend fun matchingIntents(
        walletRootId: String,
        vaultId: String,
        transactionId: String,
        consumedOutpoint: VaultLifecycleOutpoint,
        limit: Int = 128,
    ): List<VaultLifecycleIntent> {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        transactionId.requireVaultHash()
        consumedOutpoint.validate()
        requireQueryLimit(limit)
        val current = state(walletRootId, vaultId) ?: return emptyList()
        val dao = database.vaultLifecycleDao()
        return dao.matchingIntents(
            walletRootId = walletRootId,
            vaultId = vaultId,
            transactionId = transactionId,
            consumedTransactionId = consumedOutpoint.transactionId,
            consumedOutputIndex = consumedOutpoint.index,
            maximumRows = limit,
        ).map { it.toIntent() }.also { intents ->
            intents.forEach { intent ->
                require(intent.transactionId == transactionId)
                require(intent.consumedOutpoint == consumedOutpoint)
                requireBoundTo(intent, current)
            }
        }
    }

    /**
     * Moves a pending intent to Cancelled or Expired at a non-negative time. Repeating an
     * identical resolution is reported as Idempotent.
     */
    suspend fun resolveIntent(
        walletRootId: String,
        vaultId: String,
        intentId: String,
        status: VaultLifecycleIntentStatus,
        resolvedAtMillis: Long,
    ): VaultLifecycleWriteResult {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        intentId.requireVaultIdentifier()
        require(status in setOf(VaultLifecycleIntentStatus.Cancelled, VaultLifecycleIntentStatus.Expired))
        require(resolvedAtMillis >= 0L)
        val dao = database.vaultLifecycleDao()
        val entity = dao.intent(walletRootId, vaultId, intentId)
            ?: return VaultLifecycleWriteResult.Conflict
        val intent = entity.toIntent()
        val current = state(walletRootId, vaultId)
            ?: return VaultLifecycleWriteResult.Conflict
        // An already-resolved intent is only compared, never rewritten. Expired at 1000 retried as
        // Expired at 1000 gives Idempotent, but retried as Cancelled, or at 1001, gives Conflict.
        if (intent.status != VaultLifecycleIntentStatus.Pending) {
            requireReadableAgainst(intent, current)
            return if (
                intent.status == status &&
                intent.resolvedAtMillis == resolvedAtMillis
            ) {
                VaultLifecycleWriteResult.Idempotent
            } else {
                VaultLifecycleWriteResult.Conflict
            }
        }
        // A pending intent must still be bound to the current state; otherwise this throws rather
        // than returning Conflict.
        requireBoundTo(intent, current)
        val resolved = intent.copy(status = status, resolvedAtMillis = resolvedAtMillis)
        resolved.validate()
        // Reverting the two changed fields must reproduce the original, which proves that only
        // status and resolvedAtMillis differ.
        require(resolved.copy(status = intent.status, resolvedAtMillis = intent.resolvedAtMillis) == intent)
        // The DAO receives the stored entity alongside the resolved value.
        return sqliteConflictAsResult { dao.resolveIntentWrite(entity, resolved) }
    }

    /**
     * The wallet root id is validated, then all clearing is delegated to the DAO.
     */
    suspend fun clearWallet(walletRootId: String) {
        walletRootId.requireVaultIdentifier()
        database.vaultLifecycleDao().clearWallet(walletRootId)
    }

    /**
     * Replaces everything stored for one wallet root with a validated backup batch, and an empty
     * list only clears the wallet. Every candidate must belong to walletRootId.
     */
    internal suspend fun replaceProgrammableBackupPostimage(
        walletRootId: String,
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ) {
        walletRootId.requireVaultIdentifier()
        val validated = if (candidates.isEmpty()) {
            emptyList()
        } else {
            validateProgrammableBackupRestoreBatch(candidates).also { validated ->
                if (validated.any { it.current.columns.walletRootId != walletRootId }) {
                    restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
                }
            }
        }
        // Clearing and restoring run in one Room transaction, so a failing restore leaves the
        // previous rows in place.
        database.withTransaction {
            database.vaultLifecycleDao().clearWallet(walletRootId)
            if (validated.isNotEmpty()) {
                database.vaultLifecycleDao().restoreProgrammableBackupFreshOrIdempotent(validated)
            }
        }
        // The stored states are read back and must equal the input sorted by vault id. This check
        // runs after the transaction has committed, so a CONFLICT here is raised with the
        // replacement already written.
        if (programmableBackupStates(walletRootId) != candidates.sortedBy { it.current.vaultId }) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
    }

    /**
     * Binds a pending intent to the exact current revision, state hash and contract outpoint, and
     * requires that the operation still be allowed.
     */
    private fun requireBoundTo(intent: VaultLifecycleIntent, current: VaultLifecycleStoredState) {
        intent.validate()
        require(intent.status == VaultLifecycleIntentStatus.Pending)
        require(intent.walletRootId == current.state.walletRootId)
        require(intent.vaultId == current.state.vaultId)
        require(intent.expectedRevision == current.state.revision)
        require(intent.expectedStateHash == current.stateHash)
        require(intent.consumedOutpoint == current.state.contractOutpoint)
        require(current.state.intentOperationAllowed(intent.operation))
    }

    /**
     * Resolved intents only need to match wallet and vault and use an operation the state
     * supports; their older binding is not compared. Pending intents get the full binding check.
     */
    private fun requireReadableAgainst(intent: VaultLifecycleIntent, current: VaultLifecycleStoredState) {
        intent.validate()
        require(intent.walletRootId == current.state.walletRootId)
        require(intent.vaultId == current.state.vaultId)
        if (intent.status == VaultLifecycleIntentStatus.Pending) {
            requireBoundTo(intent, current)
        } else {
            require(current.state.intentOperationSupported(intent.operation))
        }
    }


    /**
     * Verifies a stored predecessor link. previousStateHash must be present exactly when a
     * previous state exists, and it must equal that state's recomputed canonical hash.
     */
    private fun VaultLifecycleState.checkExactProgrammableBackupPredecessor(
        previous: VaultLifecycleState?,
    ) {
        val previousHash = previous?.let(VaultLifecycleStateCodec::canonicalHash)
        check((previousStateHash == null) == (previous == null))
        previous?.let { value ->
            check(value.walletRootId == walletRootId)
            check(value.vaultId == vaultId)
            check(value.network == network)
            check(value.revision < revision)
            check(value.updatedAtMillis <= updatedAtMillis)
            check(previousStateHash == previousHash)
            check(hasSameImmutableIdentity(value))
        }
    }

    /**
     * Requires 1..512 candidates, all on one canonical wallet root id and an allowed network. No
     * vault id, contract outpoint or covenant id may repeat, and the output is sorted by vault id.
     */
    private fun validateProgrammableBackupRestoreBatch(
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ): List<VaultLifecycleRestoreEntityCandidate> {
        if (candidates.isEmpty() || candidates.size > 512) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
        // The first candidate sets the wallet root id that all others are compared against.
        val walletRootId = candidates.first().current.walletRootId
        if (!isCanonicalWalletRootId(walletRootId)) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
        // Set.add returns false for a value already seen, and the loop below uses that to detect
        // duplicates across the batch.
        val vaultIds = mutableSetOf<String>()
        val contracts = mutableSetOf<VaultLifecycleOutpoint>()
        val covenantIds = mutableSetOf<String>()
        return candidates.map { candidate ->
            val current = candidate.current.canonicalStoredStateForRestore()
            val previous = candidate.previous?.canonicalStoredStateForRestore()
            // updatedAtMillis must be strictly positive, so a state stamped 0 is rejected.
            if (current.state.walletRootId != walletRootId ||
                current.state.updatedAtMillis <= 0L ||
                current.state.network !in ProgrammableBackupRestoreNetworks
            ) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            }
            current.requireExactProgrammableBackupPredecessor(previous)
            if (!vaultIds.add(current.state.vaultId) ||
                !contracts.add(current.state.contractOutpoint) ||
                !covenantIds.add(current.state.covenantId)
            ) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            }
            VaultLifecycleRestoreEntityCandidate(
                current = current.toStateEntity(),
                previous = previous?.toCheckpointEntity(),
            )
        }.sortedBy { it.current.columns.vaultId }
    }

    /**
     * Hashes are recomputed here rather than taken from the input. Only IllegalArgumentException
     * is mapped to INVALID_BATCH; other exceptions propagate unchanged.
     */
    private fun VaultLifecycleState.canonicalStoredStateForRestore(): VaultLifecycleStoredState =
        try {
            validate()
            VaultLifecycleStoredState(this, VaultLifecycleStateCodec.canonicalHash(this))
                .also { stored -> stored.validate() }
        } catch (cause: IllegalArgumentException) {
            throw ProgrammableBackupLifecycleRestoreException(
                ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH,
                cause,
            )
        }

    /**
     * Applies the same predecessor rules as checkExactProgrammableBackupPredecessor, but reports
     * failures as INVALID_BATCH restore exceptions instead of IllegalStateException.
     */
    private fun VaultLifecycleStoredState.requireExactProgrammableBackupPredecessor(
        previous: VaultLifecycleStoredState?,
    ) {
        if (previous == null) {
            if (state.previousStateHash != null) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            }
            return
        }
        if (previous.state.walletRootId != state.walletRootId ||
            previous.state.vaultId != state.vaultId ||
            previous.state.network != state.network ||
            previous.state.revision >= state.revision ||
            previous.state.updatedAtMillis > state.updatedAtMillis ||
            state.previousStateHash != previous.stateHash ||
            !state.hasSameImmutableIdentity(previous.state)
        ) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
    }

    /**
     * The round trip accepts only the canonical form that UUID.toString prints. An uppercase UUID
     * parses but prints lowercase, so it is rejected, and text that fails to parse yields false.
     */
    private fun isCanonicalWalletRootId(value: String): Boolean =
        runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    private fun restoreFailure(
        failure: ProgrammableBackupLifecycleRestoreFailure,
    ): Nothing = throw ProgrammableBackupLifecycleRestoreException(failure)

    /**
     * Read queries accept between 1 and 128 rows.
     */
    private fun requireQueryLimit(limit: Int) {
        require(limit in 1..128)
    }

    /**
     * Issues one DAO query per template and status, each capped at limit, then merges, sorts and
     * trims the results. With both templates and limit 10, five queries may return up to 50 rows
     * before take keeps 10.
     */
    private suspend fun dueStatesForValidatedTemplates(
        walletRootId: String,
        atMillis: Long,
        templateIds: List<String>,
        limit: Int,
    ): List<VaultLifecycleStoredState> {
        val dao = database.vaultLifecycleDao()
        return templateIds.flatMap { templateId ->
            val statuses = DueStatusesByTemplate.getValue(templateId)
            statuses.flatMap { status ->
                when (templateId) {
                    "allowlist_vault_v1" -> dao.dueAllowlistStatesForStatus(
                        walletRootId = walletRootId,
                        atMillis = atMillis,
                        status = status.persistedValue,
                        maximumRows = limit,
                    ).map { entity -> entity.toStoredState() }

                    "savings_timelock_v1" -> dao.dueSavingsStatesForStatus(
                        walletRootId = walletRootId,
                        atMillis = atMillis,
                        status = status.persistedValue,
                        maximumRows = limit,
                    ).map { entity -> entity.toStoredState() }

                    else -> error("unsupported vault template")
                }
            }
        }.also { states ->
            states.forEach { stored ->
                require(stored.state.templateId in templateIds)
                // Each returned row must carry one of the due statuses for its own template, which
                // guards against a query returning the wrong status.
                require(stored.state.status in DueStatusesByTemplate.getValue(stored.state.templateId))
            }
        }
            .sortedWith(
                compareBy<VaultLifecycleStoredState> { it.state.updatedAtMillis }
                    .thenBy { it.state.contractOutpoint.transactionId },
            )
            .take(limit)
    }

    /**
     * Decodes the three JSON inputs and checks that the event is bound to the expected state and
     * that next is exactly one revision later with the same immutable identity. The event id,
     * event hash and timestamp must also appear in next.
     */
    private fun validatedWrite(
        expectedStateJson: String,
        eventJson: String,
        nextStateJson: String,
    ): ValidatedVaultLifecycleWrite {
        val expected = VaultLifecycleStateCodec.decode(expectedStateJson)
        val record = VaultLifecycleEventCodec.decode(eventJson)
        val next = VaultLifecycleStateCodec.decode(nextStateJson)
        val event = record.event
        require(event.binding.vaultId == expected.state.vaultId)
        require(event.binding.expectedRevision == expected.state.revision)
        require(event.binding.expectedStateHash == expected.stateHash)
        // Checked first so that adding 1 below cannot overflow.
        require(expected.state.revision < Long.MAX_VALUE)
        require(next.state.revision == expected.state.revision + 1L)
        require(expected.state.hasSameImmutableIdentity(next.state))
        require(next.state.lastEventId == event.binding.eventId)
        require(next.state.lastEventHash == record.eventHash)
        require(event.occurredAtMillis == next.state.updatedAtMillis)
        event.operation?.let { operation ->
            require(expected.state.operationAllowed(operation))
        }
        // The native reducer recomputes the next state from the same expected state and event, and
        // the caller's nextStateJson must decode to an identical value.
        val expectedCanonical = NativeAlneMexCore.reduceVaultLifecycleV1(expectedStateJson, eventJson)
        require(VaultLifecycleStateCodec.decode(expectedCanonical) == next)
        val transition = event.type == VaultLifecycleEventType.TransitionObserved
        // For events other than TransitionObserved, the operation, transaction and outpoint are
        // stored as null even when the event carries them, so the record hash covers only
        // transition details.
        val operation = event.operation.takeIf { transition }
        val transactionId = event.transactionId.takeIf { transition }
        val consumedOutpoint = event.consumedOutpoint.takeIf { transition }
        // The record hash covers every stored field of the record, computed from the same values
        // that are passed to the record below.
        val recordHash = vaultLifecycleEventRecordHash(
            walletRootId = expected.state.walletRootId,
            vaultId = expected.state.vaultId,
            eventId = event.binding.eventId,
            eventHash = record.eventHash,
            eventType = event.type.persistedValue,
            expectedRevision = expected.state.revision,
            expectedStateHash = expected.stateHash,
            resultRevision = next.state.revision,
            resultStateHash = next.stateHash,
            occurredAtMillis = event.occurredAtMillis,
            operation = operation?.persistedValue,
            transactionId = transactionId,
            consumedTransactionId = consumedOutpoint?.transactionId,
            consumedOutputIndex = consumedOutpoint?.index,
        )
        val eventRecord = VaultLifecycleEventRecord(
            walletRootId = expected.state.walletRootId,
            vaultId = expected.state.vaultId,
            eventId = event.binding.eventId,
            eventHash = record.eventHash,
            eventType = event.type,
            expectedRevision = expected.state.revision,
            expectedStateHash = expected.stateHash,
            resultRevision = next.state.revision,
            resultStateHash = next.stateHash,
            occurredAtMillis = event.occurredAtMillis,
            operation = operation,
            transactionId = transactionId,
            consumedOutpoint = consumedOutpoint,
            recordHash = recordHash,
        ).also { it.validate() }
        return ValidatedVaultLifecycleWrite(
            expected = expected,
            event = record,
            next = next,
            eventRecord = eventRecord,
        )
    }

    /**
     * Only the two conflict exception types become Conflict; any other failure propagates to the
     * caller.
     */
    private suspend fun sqliteConflictAsResult(
        operation: suspend () -> VaultLifecycleWriteResult,
    ): VaultLifecycleWriteResult = try {
        operation()
    } catch (_: SQLiteConstraintException) {
        VaultLifecycleWriteResult.Conflict
    } catch (_: VaultLifecycleAtomicConflictException) {
        VaultLifecycleWriteResult.Conflict
    }

    private companion object {
        /**
         * Its keys are the full template list for dueStates, and its values are the statuses
         * queried for each template.
         */
        val DueStatusesByTemplate = linkedMapOf(
            "allowlist_vault_v1" to listOf(
                VaultLifecycleStatus.Active,
                VaultLifecycleStatus.UpdatePending,
                VaultLifecycleStatus.UpdateReady,
            ),
            "savings_timelock_v1" to listOf(
                VaultLifecycleStatus.Locked,
                VaultLifecycleStatus.MatureReady,
            ),
        )

        /**
         * A restore candidate on any network outside this set fails with INVALID_BATCH.
         */
        val ProgrammableBackupRestoreNetworks = setOf("devnet", "testnet-10")

        /**
         * Ranks resolved intents by bound revision, then creation time, then intent id, so two
         * intents always have a definite order unless they share an id.
         */
        val HistoricalIntentOrder = compareBy<VaultLifecycleIntent> { it.expectedRevision }
            .thenBy { it.createdAtMillis }
            .thenBy { it.intentId }
    }
}
