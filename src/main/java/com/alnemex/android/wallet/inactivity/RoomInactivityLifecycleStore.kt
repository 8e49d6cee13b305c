/*
 * Stores inactivity-vault lifecycle data in a Room database. For each wallet root and vault it
 * keeps the current state with its beneficiaries, checkpoints of earlier states, lifecycle events,
 * and intents that are pending or resolved. Public methods check identifiers and limits first,
 * then do their reads and writes in one transaction, so a compare step (expected revision and
 * hash, existing event, existing row) sees the same data as the writes it guards. State
 * transitions are validated and encoded by preparedWrite before any transaction opens; the apply
 * path then compares the stored state and writes state, checkpoint, beneficiaries and event
 * together. Programmable-backup restore validates a whole batch, classifies each candidate against
 * stored rows, and writes only when no decision is a conflict, stale or needs reconciliation.
 */
package com.alnemex.android.wallet.inactivity

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDisposition
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreTarget
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreWriteResult
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialValidation

/**
 * Wraps one database and the single DAO taken from it. Multi-step reads and writes run inside
 * database.withTransaction, so an exception thrown partway rolls back every write made in that
 * block.
 */
class RoomInactivityLifecycleStore(
    private val database: InactivityLifecycleDatabase,
) : InactivityLifecycleCoordinatorStore {
    /**
     * Obtained once when the store is built and shared by every method here; internal, so other
     * code in the module can reach it too.
     */
    internal val dao = database.inactivityLifecycleDao()

    /**
     * The identifier is checked before the query, so a malformed root id throws instead of
     * returning false. This is a single DAO call with no transaction.
     */
    suspend fun hasStates(walletRootId: String): Boolean {
        requireInactivityIdentifier(walletRootId)
        return dao.hasStatesForRoot(walletRootId)
    }

    /**
     * Validation and entity encoding happen before the transaction opens, so bad input throws
     * without touching the database. The encoded state and beneficiary entities are passed into
     * registerInitialWrite, and a SQLiteConstraintException raised inside comes back as CONFLICT
     * through constraintAsConflict.
     */
    suspend fun registerInitial(value: InactivityStoredState): InactivityLifecycleWriteResult {
        value.validateInitial()
        val state = InactivityLifecycleCodec.stateEntity(value)
        val beneficiaries = InactivityLifecycleCodec.beneficiaryEntities(value)
        return constraintAsConflict {
            database.withTransaction {
                registerInitialWrite(
                    value = value,
                    stateEntity = state,
                    beneficiaryEntities = beneficiaries,
                )
            }
        }
    }

    /**
     * Returns null when no state row exists. The transaction makes the state row and the
     * beneficiary rows, which decodeState reads with a second query, come from one consistent
     * view.
     */
    override suspend fun currentState(
        walletRootId: String,
        vaultId: String,
    ): InactivityStoredState? {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        return database.withTransaction {
            loadState(
                walletRootId = walletRootId,
                vaultId = vaultId,
            )
        }
    }

    /**
     * The default and maximum limit of 512 equal the largest batch that
     * validateProgrammableBackupRestoreBatch accepts, so a full read fits into one restore batch.
     */
    suspend fun programmableBackupStates(
        walletRootId: String,
        limit: Int = 512,
    ): List<ProgrammableBackupInactivityVaultRestoreCandidate> {
        requireInactivityIdentifier(walletRootId)
        // A limit outside 1..512 throws IllegalArgumentException before any query runs.
        require(limit in 1..512)
        return database.withTransaction {
            // One extra row is fetched so that an exceeded bound can be detected.
            val states = dao.programmableBackupStates(
                walletRootId = walletRootId,
                maximumRows = limit + 1,
            )
            // Example: with limit 512 the DAO is asked for 513 rows; if 513 come back, the call
            // fails as an invalid record instead of truncating silently.
            if (states.size > limit) {
                invalidInactivityRecord("programmable backup state bound exceeded")
            }
            states.map { entity ->
                val state = decodeState(entity)
                // Rejects a row that belongs to another wallet root even though the query was
                // filtered by this one.
                if (state.state.walletRootId != walletRootId) {
                    invalidInactivityRecord("programmable backup query returned a foreign state")
                }
                // Only a state that names a previousStateHash gets a predecessor. That checkpoint
                // is looked up by hash, and if it is missing the whole read fails.
                val previous = state.state.previousStateHash?.let { previousHash ->
                    val checkpoint = loadCheckpointByStateHash(
                        walletRootId = walletRootId,
                        vaultId = state.state.vaultId,
                        stateHash = previousHash,
                    ) ?: invalidInactivityRecord(
                        "programmable backup predecessor checkpoint is missing",
                    )
                    // The predecessor must carry the same hash, a strictly lower revision, an
                    // update time no later than the current one, and the same immutable policy and
                    // beneficiaries. Example: current revision 5 with a checkpoint at revision 5
                    // fails the revision test.
                    if (
                        checkpoint.stateHash != previousHash ||
                        checkpoint.state.revision >= state.state.revision ||
                        checkpoint.state.updatedAtMillis > state.state.updatedAtMillis ||
                        !checkpoint.hasSameIdentityAndPolicy(state)
                    ) {
                        invalidInactivityRecord(
                            "programmable backup predecessor checkpoint is inconsistent",
                        )
                    }
                    // Candidates hold decoded state without the stored hash;
                    // programmableBackupStoredState recomputes the hash when a candidate is
                    // restored.
                    checkpoint.decodedState()
                }
                ProgrammableBackupInactivityVaultRestoreCandidate(
                    current = state.decodedState(),
                    previous = previous,
                )
            }
        }
    }

    /**
     * Runs the same validation and classification as a real restore, but only reads. An invalid
     * batch throws before the transaction, and an ACTIVE_WORK failure can still be thrown during
     * classification.
     */
    suspend fun preflightProgrammableBackupRestore(
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> {
        val records = validateProgrammableBackupRestoreBatch(candidates)
        return database.withTransaction {
            programmableBackupRestoreDecisions(records)
        }
    }

    /**
     * Classification and inserts share one transaction, so decisions cannot go stale before the
     * writes. requireInsertOrIdempotent throws on any CONFLICT, STALE or RECONCILIATION_REQUIRED
     * decision before the first insert. After that, only INSERT records are written and IDEMPOTENT
     * ones are skipped.
     */
    suspend fun restoreProgrammableBackupFreshOrIdempotent(candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>): ProgrammableBackupLifecycleRestoreWriteResult {
        val records = validateProgrammableBackupRestoreBatch(candidates)
        // The first catch lets restore failures through unchanged. The second turns a constraint
        // violation from any insert into a CONFLICT restore failure; because the exception leaves
        // withTransaction, every insert of the batch is rolled back.
        return try {
            database.withTransaction {
                val decisions = programmableBackupRestoreDecisions(records)
                decisions.requireInsertOrIdempotent()
                var inserted = 0
                records.zip(decisions).forEach { (record, decision) ->
                    if (decision.disposition != ProgrammableBackupLifecycleRestoreDisposition.INSERT) return@forEach
                    // An ignored insert (-1) means the state already exists.
                    if (dao.insertState(InactivityLifecycleCodec.stateEntity(record.current)) == -1L) {
                        // Because this failure leaves the transaction with an exception, inserts
                        // already made for earlier records in the batch are undone as well.
                        failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
                    }
                    dao.insertBeneficiaries(InactivityLifecycleCodec.beneficiaryEntities(record.current))
                    val previous = record.previous
                    if (previous != null) {
                        // The predecessor is stored as a checkpoint so that a later
                        // programmableBackupStates read can find it again by its state hash.
                        dao.insertCheckpoint(InactivityLifecycleCodec.checkpointEntity(previous))
                        dao.insertCheckpointBeneficiaries(InactivityLifecycleCodec.checkpointBeneficiaryEntities(previous))
                    }
                    inserted += 1
                }
                // Example: three records with two IDEMPOTENT and one INSERT give Applied(1); if
                // all three are IDEMPOTENT, nothing is written and the result is Idempotent.
                if (inserted == 0) {
                    ProgrammableBackupLifecycleRestoreWriteResult.Idempotent
                } else {
                    ProgrammableBackupLifecycleRestoreWriteResult.Applied(inserted)
                }
            }
        } catch (exception: ProgrammableBackupLifecycleRestoreException) {
            throw exception
        } catch (_: SQLiteConstraintException) {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
    }

    /**
     * Two queries, each capped at limit, can return up to twice limit rows. These are merged, made
     * unique per wallet root and vault, sorted by next check time and then vault id, and cut to
     * limit. Example with limit 2: armed gives A at 100 and B at 300, recovery gives C at 200 and
     * B again; after dedup and sort this is A, C, B, and the result is A, C.
     */
    override suspend fun dueStates(walletRootId: String, nowMillis: Long, limit: Int): List<InactivityStoredState> {
        requireInactivityIdentifier(walletRootId)
        requireNonNegative(nowMillis)
        // The due batch size must be between 1 and 128.
        require(limit in 1..128)
        return database.withTransaction {
            val armed = dao.dueArmedStates(walletRootId, nowMillis, limit)
            val recovery = dao.dueRecoveryReadyStates(walletRootId, nowMillis, limit)
            (armed + recovery)
                .distinctBy { it.columns.walletRootId to it.columns.vaultId }
                .sortedWith(
                    compareBy<InactivityStateEntity> { it.columns.nextCheckAtMillis }
                        .thenBy { it.columns.vaultId }
                )
                .take(limit)
                .map { entity ->
                    decodeState(entity).also { stored ->
                        if (stored.state.status.isTerminal || stored.state.nextCheckAtMillis > nowMillis) {
                            // A terminal state or one whose next check is still in the future
                            // means the query disagreed with the due rule, so the read fails
                            // instead of returning it.
                            invalidInactivityRecord("due query returned an ineligible state")
                        }
                    }
                }
        }
    }

    /**
     * The revision must be positive. Returns null when no checkpoint row exists for that revision.
     */
    override suspend fun checkpointState(
        walletRootId: String,
        vaultId: String,
        revision: Long
    ): InactivityStoredState? {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        require(revision > 0)
        return database.withTransaction {
            loadCheckpoint(walletRootId, vaultId, revision)
        }
    }

    /**
     * Validation and encoding happen in preparedWrite outside the transaction. Only applyWrite
     * runs inside it, and a constraint violation there is reported as CONFLICT.
     */
    override suspend fun apply(
        expectedRevision: Long,
        expectedStateHash: String,
        previous: InactivityStoredState,
        resulting: InactivityStoredState,
        event: InactivityLifecycleEvent
    ): InactivityLifecycleWriteResult {
        val write = preparedWrite(expectedRevision, expectedStateHash, previous, resulting, event)
        return constraintAsConflict {
            database.withTransaction { this.applyWrite(write) }
        }
    }

    /**
     * Accepts only TRANSITION_OBSERVED events that carry an operation. A winner intent must be
     * given for every operation except EXTERNAL_SPEND, and must be absent for EXTERNAL_SPEND.
     */
    override suspend fun applyObservation(
        expectedRevision: Long,
        expectedStateHash: String,
        previous: InactivityStoredState,
        resulting: InactivityStoredState,
        event: InactivityLifecycleEvent,
        winnerIntentId: String?
    ): InactivityLifecycleWriteResult {
        require(event.type == InactivityLifecycleEventType.TRANSITION_OBSERVED)
        val operation = requireNotNull(event.operation)
        // EXTERNAL_SPEND with a null winner passes, and any other operation with a winner passes.
        // EXTERNAL_SPEND with a winner, or another operation without one, throws
        // IllegalArgumentException.
        require((operation == InactivityLifecycleOperation.EXTERNAL_SPEND) ==
            (winnerIntentId == null))
        // The winner id is only format-checked when one is present.
        winnerIntentId?.let(::requireInactivityIdentifier)
        val write = preparedWrite(expectedRevision, expectedStateHash, previous, resulting, event)
        return constraintAsConflict {
            database.withTransaction { this.applyObservationWrite(write, winnerIntentId) }
        }
    }

    /**
     * Only PENDING intents can be registered. The intent is validated and encoded before the
     * transaction, and a constraint violation while writing comes back as CONFLICT.
     */
    override suspend fun registerIntent(
        intent: InactivityLifecycleIntent
    ): InactivityLifecycleWriteResult {
        intent.validate()
        require(intent.status == InactivityIntentStatus.PENDING)
        val entity = InactivityLifecycleCodec.intentEntity(intent)
        return constraintAsConflict {
            database.withTransaction { this.registerIntentWrite(intent, entity) }
        }
    }

    /**
     * Only CANCELLED is accepted as the resolved status here. OBSERVED and SUPERSEDED are set only
     * by the observation paths in this class.
     */
    override suspend fun resolveIntent(
        walletRootId: String,
        vaultId: String,
        intentId: String,
        status: InactivityIntentStatus,
        resolvedAtMillis: Long
    ): InactivityLifecycleWriteResult {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireInactivityIdentifier(intentId)
        require(status == InactivityIntentStatus.CANCELLED)
        requireNonNegative(resolvedAtMillis)
        return constraintAsConflict {
            database.withTransaction {
                resolveIntentWrite(
                    this,
                    walletRootId,
                    vaultId,
                    intentId,
                    status,
                    resolvedAtMillis
                )
            }
        }
    }

    /**
     * The page size may be 1..128, but the query always requests 129 rows so that decodeIntents
     * can reject an over-bound set before trimming.
     */
    suspend fun pendingIntents(
        walletRootId: String,
        vaultId: String,
        limit: Int = 128
    ): List<InactivityLifecycleIntent> {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        require(limit in 1..128)
        return database.withTransaction {
            // Reads one row past the largest allowed page, validates all of them, then trims to limit.
            dao.pendingIntents(walletRootId, vaultId, 129).decodeIntents()
                .also { intents ->
                    if (intents.any { it.status != InactivityIntentStatus.PENDING }) {
                        // A non-pending intent in the result means the DAO filter disagreed with
                        // the status, so the read fails instead of returning it.
                        invalidInactivityRecord("pending intent query returned a resolved intent")
                    }
                }
                .take(limit)
        }
    }

    /**
     * Uses the same 129-row fetch and 128-row bound as pendingIntents, but applies no status
     * filter; the generation must be zero or greater.
     */
    suspend fun intentsForGeneration(
        walletRootId: String,
        vaultId: String,
        generation: Long,
        limit: Int = 128
    ): List<InactivityLifecycleIntent> {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireNonNegative(generation)
        require(limit in 1..128)
        return database.withTransaction {
            // The limit only trims the page; the whole generation, up to 128 intents, is decoded
            // first.
            dao.intentsForGeneration(walletRootId, vaultId, generation, 129).decodeIntents()
                .take(limit)
        }
    }

    /**
     * Loads every intent on the outpoint, keeps those with no candidate transaction or with the
     * observed one, and caps the result at limit. Example: intents bound to tx A, to tx B and
     * unbound, observed A, give the A-bound and the unbound intent.
     */
    override suspend fun observationIntents(walletRootId: String, vaultId: String, contractOutpoint: InactivityContractOutpoint, observedTransactionId: String, limit: Int): List<InactivityLifecycleIntent> {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        contractOutpoint.validate()
        requireInactivityHash(observedTransactionId)
        require(limit in 1..128)
        return database.withTransaction {
            loadIntentsForOutpoint(walletRootId, vaultId, contractOutpoint)
                .filter { it.candidateTransactionId == null || it.candidateTransactionId == observedTransactionId }
                .take(limit)
        }
    }

    /**
     * Resolves one generation in a single transaction. It either confirms an identical earlier
     * resolution (IDEMPOTENT), rejects the call (CONFLICT), or marks the winner OBSERVED and every
     * other pending intent SUPERSEDED (APPLIED). Every CONFLICT return comes before any write.
     */
    suspend fun resolveObservedWinner(walletRootId: String, vaultId: String, generation: Long, winnerIntentId: String, observedTransactionId: String, resolvedAtMillis: Long): InactivityLifecycleWriteResult {
        requireInactivityIdentifier(walletRootId)
        requireInactivityIdentifier(vaultId)
        requireInactivityIdentifier(winnerIntentId)
        requireNonNegative(generation)
        requireInactivityHash(observedTransactionId)
        requireNonNegative(resolvedAtMillis)

        return database.withTransaction {
            val group = dao.intentsForGeneration(walletRootId, vaultId, generation, 129)
                .decodeIntents()
            // The winner must appear exactly once in the generation; if it is absent, the result
            // is CONFLICT.
            val winner = group.singleOrNull { it.intentId == winnerIntentId }
                ?: return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            val observed = group.filter { it.status == InactivityIntentStatus.OBSERVED }
            if (winner.status == InactivityIntentStatus.OBSERVED) {
                // Already resolved: only an identical repeat of the same resolution is accepted.
                if (observed.size != 1 || winner.candidateTransactionId != observedTransactionId || winner.resolvedAtMillis != resolvedAtMillis) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
                // After a resolution no intent of the generation may still be pending.
                if (group.any { it.status == InactivityIntentStatus.PENDING }) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
                val losers = group.filterNot { it.intentId == winnerIntentId }
                // The repeat counts as IDEMPOTENT only when every other intent ended SUPERSEDED or
                // CANCELLED.
                return@withTransaction if (losers.all { it.status in setOf(InactivityIntentStatus.SUPERSEDED, InactivityIntentStatus.CANCELLED) }) InactivityLifecycleWriteResult.IDEMPOTENT else InactivityLifecycleWriteResult.CONFLICT
            }
            // A fresh resolution needs no earlier observed intent in the group, and the winner
            // must still be pending.
            if (observed.isNotEmpty() || winner.status != InactivityIntentStatus.PENDING) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            // A winner already bound to a different candidate transaction cannot be resolved with
            // this one.
            if (winner.candidateTransactionId != null && winner.candidateTransactionId != observedTransactionId) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            val pending = group.filter { it.status == InactivityIntentStatus.PENDING }
            // The resolution time may not be earlier than any pending intent's creation time.
            // Example: an intent created at 1000 and resolvedAtMillis 900 give CONFLICT.
            if (pending.isEmpty() || pending.any { resolvedAtMillis < it.createdAtMillis }) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            // Every pending intent must target the same revision, state hash and outpoint as the
            // winner; a mixed group is rejected.
            if (pending.any { it.expectedRevision != winner.expectedRevision || it.expectedStateHash != winner.expectedStateHash || it.contractOutpoint != winner.contractOutpoint }) return@withTransaction InactivityLifecycleWriteResult.CONFLICT

            // The winner takes the observed transaction id and uses the resolution time as both
            // update and resolve time; validate re-checks the changed intent.
            val observedWinner = winner.copy(candidateTransactionId = observedTransactionId, status = InactivityIntentStatus.OBSERVED, updatedAtMillis = resolvedAtMillis, resolvedAtMillis = resolvedAtMillis)
            observedWinner.validate()
            // The update must touch exactly one row, otherwise the result is CONFLICT before any
            // loser is changed.
            if (dao.updateIntent(InactivityLifecycleCodec.intentEntity(observedWinner)) != 1) return@withTransaction InactivityLifecycleWriteResult.CONFLICT
            // Every other pending intent of the generation loses to the observed winner.
            for (loser in pending.filterNot { it.intentId == winnerIntentId }) {
                val superseded = loser.copy(status = InactivityIntentStatus.SUPERSEDED, updatedAtMillis = resolvedAtMillis, resolvedAtMillis = resolvedAtMillis)
                superseded.validate()
                // A failed loser update throws IllegalStateException, which rolls back the whole
                // transaction, including the winner update.
                check(dao.updateIntent(InactivityLifecycleCodec.intentEntity(superseded)) == 1)
            }
            InactivityLifecycleWriteResult.APPLIED
        }
    }

    /**
     * The caller's previous state must carry the expected revision and hash, and the transition
     * must validate. The new state row, the checkpoint of the previous state, both beneficiary
     * lists and the event are all encoded here, so an encoding failure never leaves a partial
     * write.
     */
    private fun preparedWrite(expectedRevision: Long, expectedStateHash: String, previous: InactivityStoredState, resulting: InactivityStoredState, event: InactivityLifecycleEvent): PreparedWrite {
        require(expectedRevision > 0L)
        requireInactivityHash(expectedStateHash)
        require(previous.state.revision == expectedRevision)
        require(previous.stateHash == expectedStateHash)
        validateInactivityTransition(previous, resulting, event)

        return PreparedWrite(
            expectedRevision,
            expectedStateHash,
            previous,
            resulting,
            event,
            InactivityLifecycleCodec.stateEntity(resulting),
            InactivityLifecycleCodec.checkpointEntity(previous),
            InactivityLifecycleCodec.beneficiaryEntities(resulting),
            InactivityLifecycleCodec.checkpointBeneficiaryEntities(previous),
            InactivityLifecycleCodec.eventEntity(event)
        )
    }

    /**
     * Detects replays by event id and by event hash. It returns REPLAY only when both lookups
     * found a stored event equal to this one, otherwise CONFLICT. Example: the id matches but no
     * row has the hash, so decodedByHash is null and the result is CONFLICT.
     */
    internal suspend fun applyInTransaction(write: PreparedWrite): InactivityLifecycleWriteResult {
        val existingById = dao.eventById(write.event.walletRootId, write.event.vaultId, write.event.eventId)
        val existingByHash = dao.eventByHash(write.event.walletRootId, write.event.vaultId, write.event.eventHash)
        if (existingById != null || existingByHash != null) {
            val decodedById = existingById?.let(InactivityLifecycleCodec::decodeEvent)
            val decodedByHash = existingByHash?.let(InactivityLifecycleCodec::decodeEvent)
            return if (decodedById == write.event && decodedByHash == write.event) {
                InactivityLifecycleWriteResult.REPLAY
            } else {
                InactivityLifecycleWriteResult.CONFLICT
            }
        }
        // A missing current state is a conflict, not an error.
        val current =
            loadState(
                write.previous.state.walletRootId,
                write.previous.state.vaultId,
            ) ?: return InactivityLifecycleWriteResult.CONFLICT
        // The whole stored state, beneficiaries included, must equal the caller's previous state,
        // not just its revision and hash.
        if (current.state.revision != write.expectedRevision ||
            current.stateHash != write.expectedStateHash ||
            current != write.previous
        ) {
            return InactivityLifecycleWriteResult.CONFLICT
        }
        // A REORG event must name a restored checkpoint revision, and requireNotNull throws if it
        // does not. A missing checkpoint gives CONFLICT;
        // validateAttestedInactivityReorgRestoration checks the resulting state against that
        // checkpoint.
        if (write.event.type == InactivityLifecycleEventType.REORG) {
            val checkpoint =
                loadCheckpoint(
                    write.event.walletRootId,
                    write.event.vaultId,
                    requireNotNull(write.event.restoredCheckpointRevision),
                ) ?: return InactivityLifecycleWriteResult.CONFLICT
            validateAttestedInactivityReorgRestoration(
                write.resulting,
                checkpoint,
                write.event,
            )
        }
        // If no row was updated, CONFLICT is returned before any other table is touched.
        if (dao.updateState(write.resultingEntity) != 1) return InactivityLifecycleWriteResult.CONFLICT
        // The previous state is kept as a checkpoint so that later reorgs and intent matching can
        // load it by revision.
        dao.insertCheckpoint(write.checkpointEntity)
        dao.insertCheckpointBeneficiaries(write.checkpointBeneficiaries)
        // Beneficiaries are replaced as a whole, with a delete followed by an insert, rather than
        // merged.
        dao.deleteBeneficiaries(write.resulting.state.walletRootId, write.resulting.state.vaultId)
        dao.insertBeneficiaries(write.resultingBeneficiaries)
        dao.insertEvent(write.eventEntity)
        // Pruning runs after the inserts so the new checkpoint and event are already counted; the
        // bounds 32 and 128 are passed to the DAO.
        dao.pruneCheckpoints(write.resulting.state.walletRootId, write.resulting.state.vaultId, 32)
        dao.pruneEvents(write.resulting.state.walletRootId, write.resulting.state.vaultId, 128)
        return InactivityLifecycleWriteResult.APPLIED
    }

    // Marks the single matching intent as observed for this write and supersedes the other pending ones.
    suspend fun resolveObservationInTransaction(
        write: PreparedWrite,
        winnerIntentId: String?,
    ): Boolean {
        // Both the operation and the transaction id must be present on the event.
        val operation = write.event.operation ?: throw IllegalArgumentException("Required value was null.")
        val transactionId = write.event.transactionId ?: throw IllegalArgumentException("Required value was null.")
        val intents =
            loadIntentsForOutpoint(
                walletRootId = write.event.walletRootId,
                vaultId = write.event.vaultId,
                contractOutpoint = write.previous.state.contractOutpoint,
            )

        // For EXTERNAL_SPEND no intent may win. The call fails if any intent already names this
        // transaction, or if any unbound intent is pending or cancelled. The only pending intents
        // left to supersede are those bound to a different transaction.
        if (operation == InactivityLifecycleOperation.EXTERNAL_SPEND) {
            if (winnerIntentId != null) return false
            if (intents.any {
                    it.candidateTransactionId == transactionId ||
                        (
                            it.candidateTransactionId == null &&
                                it.status in
                                setOf(
                                    InactivityIntentStatus.PENDING,
                                    InactivityIntentStatus.CANCELLED,
                                )
                        )
                }
            ) {
                return false
            }
            return supersedePendingIntents(
                intents = intents,
                excludedIntentId = null,
                resolvedAtMillis = write.event.occurredAtMillis,
            )
        }

        // The named winner must appear exactly once among the outpoint's intents.
        val winner = intents.singleOrNull { it.intentId == winnerIntentId } ?: return false
        // The winner must be pending or cancelled, have the same operation and outpoint, be
        // unbound or bound to this transaction, and have been updated no later than the event
        // occurred.
        if (winner.status !in setOf(InactivityIntentStatus.PENDING, InactivityIntentStatus.CANCELLED) ||
            winner.operation != operation ||
            winner.contractOutpoint != write.previous.state.contractOutpoint ||
            winner.candidateTransactionId != null && winner.candidateTransactionId != transactionId ||
            write.event.occurredAtMillis < winner.updatedAtMillis
        ) {
            return false
        }
        // At most one intent per outpoint can ever be OBSERVED.
        if (intents.any { it.status == InactivityIntentStatus.OBSERVED }) return false

        // Exactly one intent may match the observation, and it must be the named winner. Example:
        // two unbound pending intents for the same operation that both match the state give two
        // matches, so the call returns false.
        val exactMatches =
            intents.filter {
                it.operation == operation &&
                    it.status in setOf(InactivityIntentStatus.PENDING, InactivityIntentStatus.CANCELLED) &&
                    (it.candidateTransactionId == null || it.candidateTransactionId == transactionId) &&
                    write.event.occurredAtMillis >= it.updatedAtMillis &&
                    intentMatchesStateInTransaction(it, write.previous)
            }
        if (exactMatches.size != 1 || exactMatches.single().intentId != winner.intentId) return false

        // The winner is rebased onto the revision and hash of the previous state, so
        // observationReplayIsAtomic can later compare it field by field.
        val updated =
            winner.copy(
                expectedRevision = write.previous.state.revision,
                expectedStateHash = write.previous.stateHash,
                status = InactivityIntentStatus.OBSERVED,
                candidateTransactionId = transactionId,
                resolvedAtMillis = write.event.occurredAtMillis,
                updatedAtMillis = write.event.occurredAtMillis,
            )
        updated.validate()
        val entity = InactivityLifecycleCodec.intentEntity(updated)
        if (dao.updateIntent(entity) != 1) return false
        // Supersedes the remaining pending intents, with the winner excluded.
        return supersedePendingIntents(
            intents = intents,
            excludedIntentId = winner.intentId,
            resolvedAtMillis = write.event.occurredAtMillis,
        )
    }

    // Checks that a repeated observation finds the intents exactly as a previous resolution left them.
    suspend fun observationReplayIsAtomic(
        write: PreparedWrite,
        winnerIntentId: String?,
    ): Boolean {
        // Used for a repeated observation: it only reads, and returns true when the intents look
        // exactly as resolveObservationInTransaction would have left them.
        val operation = write.event.operation ?: throw IllegalArgumentException("Required value was null.")
        val transactionId = write.event.transactionId ?: throw IllegalArgumentException("Required value was null.")
        val intents =
            loadIntentsForOutpoint(
                walletRootId = write.event.walletRootId,
                vaultId = write.event.vaultId,
                contractOutpoint = write.previous.state.contractOutpoint,
            )
        // A pending intent means the earlier resolution did not finish, so this is not a replay.
        if (intents.any { it.status == InactivityIntentStatus.PENDING }) return false

        // An external-spend replay needs no winner, and no intent may name the spending
        // transaction.
        if (operation == InactivityLifecycleOperation.EXTERNAL_SPEND) {
            return winnerIntentId == null &&
                intents.none { it.candidateTransactionId == transactionId }
        }

        val winner = intents.singleOrNull { it.intentId == winnerIntentId } ?: return false
        // Every field that resolveObservationInTransaction sets on the winner must match the
        // values this write would produce.
        if (winner.status != InactivityIntentStatus.OBSERVED ||
            winner.operation != operation ||
            winner.contractOutpoint != write.previous.state.contractOutpoint ||
            winner.candidateTransactionId != transactionId ||
            winner.expectedRevision != write.previous.state.revision ||
            winner.expectedStateHash != write.previous.stateHash ||
            winner.updatedAtMillis != write.event.occurredAtMillis ||
            winner.resolvedAtMillis != write.event.occurredAtMillis
        ) {
            return false
        }
        // Exactly one intent on the outpoint may be OBSERVED.
        return intents.count { it.status == InactivityIntentStatus.OBSERVED } == 1
    }

    // An intent prepared against an older revision still matches if that checkpoint shares the expected policy.
    private suspend fun intentMatchesStateInTransaction(
        intent: InactivityLifecycleIntent,
        expected: InactivityStoredState,
    ): Boolean {
        // With the same revision and hash, only the outpoint and whether the state accepts the
        // operation are checked.
        if (intent.expectedRevision == expected.state.revision &&
            intent.expectedStateHash == expected.stateHash
        ) {
            return intent.contractOutpoint == expected.state.contractOutpoint &&
                expected.state.acceptsIntent(intent.operation)
        }

        // Otherwise the checkpoint at the intent's revision must exist and match its hash, policy
        // and beneficiaries. The outpoint must be the same in the ancestor, the intent and the
        // current state.
        val ancestor = loadCheckpoint(
            walletRootId = intent.walletRootId,
            vaultId = intent.vaultId,
            revision = intent.expectedRevision,
        ) ?: return false
        return ancestor.stateHash == intent.expectedStateHash &&
            ancestor.state.hasSameImmutablePolicy(expected.state) &&
            ancestor.beneficiaries == expected.beneficiaries &&
            ancestor.state.contractOutpoint == intent.contractOutpoint &&
            intent.contractOutpoint == expected.state.contractOutpoint &&
            ancestor.state.acceptsIntent(intent.operation)
    }

    /**
     * Returns false instead of throwing, leaving the caller to decide how to abort.
     */
    private suspend fun supersedePendingIntents(
        intents: List<InactivityLifecycleIntent>,
        excludedIntentId: String?,
        resolvedAtMillis: Long,
    ): Boolean {
        // A null excludedIntentId means every pending intent is superseded.
        val pending = intents.filter {
            it.status == InactivityIntentStatus.PENDING && it.intentId != excludedIntentId
        }
        // An intent created after the resolution time cannot be superseded by it.
        if (pending.any { resolvedAtMillis < it.createdAtMillis }) return false
        for (intent in pending) {
            val superseded = intent.copy(
                status = InactivityIntentStatus.SUPERSEDED,
                resolvedAtMillis = resolvedAtMillis,
                updatedAtMillis = resolvedAtMillis,
            )
            // Each changed intent is validated before encoding; the loop returns false at the
            // first update that touches no row.
            superseded.validate()
            if (dao.updateIntent(InactivityLifecycleCodec.intentEntity(superseded)) != 1) return false
        }
        return true
    }

    /**
     * The whole wipe runs as one transaction.
     */
    suspend fun clear(walletRootId: String) {
        requireInactivityIdentifier(walletRootId)
        database.withTransaction { dao.clear(walletRootId) }
    }

    /**
     * Replaces everything stored for one wallet root with a restored batch. An empty list just
     * clears the wallet. Otherwise every candidate must belong to walletRootId, or the call fails
     * as INVALID_BATCH.
     */
    internal suspend fun replaceProgrammableBackupPostimage(
        walletRootId: String,
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ) {
        requireInactivityIdentifier(walletRootId)
        // An empty list skips validation, which would reject it as INVALID_BATCH.
        val records = if (candidates.isEmpty()) {
            emptyList()
        } else {
            validateProgrammableBackupRestoreBatch(candidates).onEach { record ->
                if (record.current.state.walletRootId != walletRootId) {
                    failProgrammableBackupRestore(
                        ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH
                    )
                }
            }
        }
        database.withTransaction {
            // Replace everything stored for the wallet with the restored records.
            dao.clear(walletRootId)
            if (records.isEmpty()) return@withTransaction
            // Decisions are computed after the clear, so each record is judged against a wallet
            // with nothing stored for that root.
            programmableBackupRestoreDecisions(records).requireInsertOrIdempotent()
            // Unlike restoreProgrammableBackupFreshOrIdempotent, each record's current state is
            // also stored as a checkpoint, next to its predecessor.
            records.forEach { record ->
                check(dao.insertState(InactivityLifecycleCodec.stateEntity(record.current)) != -1L) {
                    failProgrammableBackupRestore(
                        ProgrammableBackupLifecycleRestoreFailure.CONFLICT
                    )
                }
                dao.insertBeneficiaries(InactivityLifecycleCodec.beneficiaryEntities(record.current))
                record.previous?.let {
                    dao.insertCheckpoint(InactivityLifecycleCodec.checkpointEntity(it))
                    dao.insertCheckpointBeneficiaries(InactivityLifecycleCodec.checkpointBeneficiaryEntities(it))
                }
                dao.insertCheckpoint(InactivityLifecycleCodec.checkpointEntity(record.current))
                dao.insertCheckpointBeneficiaries(InactivityLifecycleCodec.checkpointBeneficiaryEntities(record.current))
            }
        }
        // Runs after the transaction has committed. The read-back states must equal the candidates
        // ordered by vault id, otherwise the restore fails as CONFLICT with the replacement already
        // stored.
        check(programmableBackupStates(walletRootId) == candidates.sortedWith(ReplaceProgrammableBackupPostimageVaultIdComparator())) {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
    }

        // Every candidate must share the batch's wallet root, chain onto its previous state,
        // and claim a vault, outpoint and covenant no other candidate in the batch uses.
        private fun validateProgrammableBackupRestoreBatch(
        states: List<ProgrammableBackupInactivityVaultRestoreCandidate>,
    ): List<ProgrammableBackupRestoreRecord> {
        // A batch must hold 1 to 512 candidates.
        if (states.isEmpty() || states.size > 512) failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        // Any require failure or other exception during validation becomes INVALID_BATCH; restore
        // exceptions pass through unchanged.
        return try {
            val walletRootId = states.first().current.state.walletRootId
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
            val vaultIds = mutableSetOf<String>()
            val outpoints = mutableSetOf<Any>()
            val covenantIds = mutableSetOf<String>()
            // Records come back sorted by vault id, so decisions and zip pairings follow that
            // order.
            states.map { candidate ->
                val current = candidate.current.programmableBackupStoredState()
                val previous = candidate.previous?.programmableBackupStoredState()
                require(current.state.walletRootId == walletRootId)
                require(current.state.updatedAtMillis > 0)
                // Only these two network names are accepted.
                require(current.state.network == "devnet" || current.state.network == "testnet-10")
                if (previous != null) {
                    require(previous.state.walletRootId == current.state.walletRootId)
                    require(previous.state.vaultId == current.state.vaultId)
                    require(previous.state.network == current.state.network)
                    require(previous.state.revision < current.state.revision)
                    require(previous.state.updatedAtMillis <= current.state.updatedAtMillis)
                    require(current.state.previousStateHash == previous.stateHash)
                    require(previous.hasSameIdentityAndPolicy(current))
                } else {
                    require(current.state.previousStateHash == null)
                }
                // Set.add returns false on a duplicate, so two candidates with the same vault,
                // outpoint or covenant fail the batch.
                require(vaultIds.add(current.state.vaultId))
                require(outpoints.add(current.state.contractOutpoint))
                require(covenantIds.add(current.state.covenantId))
                ProgrammableBackupRestoreRecord(current = current, previous = previous)
            }.sortedBy { it.current.state.vaultId }
        } catch (e: ProgrammableBackupLifecycleRestoreException) {
            throw e
        } catch (e: Exception) {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
    }

        /**
         * Each record is classified in this order: no stored state gives INSERT unless a binding
         * collides; pending intents throw ACTIVE_WORK for the whole batch; a different policy
         * gives CONFLICT; an equal state gives IDEMPOTENT; a newer stored revision gives STALE;
         * the same revision with different content gives CONFLICT; an older stored revision gives
         * RECONCILIATION_REQUIRED. Example: stored revision 7 and backup revision 5 give STALE.
         */
        private suspend fun programmableBackupRestoreDecisions(records: List<ProgrammableBackupRestoreRecord>): List<ProgrammableBackupLifecycleRestoreDecision> = records.map { record ->
        val current = record.current
        val existing = loadState(current.state.walletRootId, current.state.vaultId)
        val disposition =
            if (existing == null) {
                if (current.programmableBackupBindingCollision()) ProgrammableBackupLifecycleRestoreDisposition.CONFLICT else ProgrammableBackupLifecycleRestoreDisposition.INSERT
            } else if (dao.hasPendingIntent(existing.state.walletRootId, existing.state.vaultId)) {
                failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.ACTIVE_WORK)
            } else if (!existing.hasSameIdentityAndPolicy(current)) {
                ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
            } else if (existing == current) {
                val previous = record.previous
                // Equal states count as IDEMPOTENT only if the backup's predecessor, when given,
                // is stored as an equal checkpoint.
                if (previous == null || loadCheckpointByStateHash(previous.state.walletRootId, previous.state.vaultId, previous.stateHash) == previous) ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT else ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
            } else if (existing.state.revision > current.state.revision) {
                ProgrammableBackupLifecycleRestoreDisposition.STALE
            } else if (existing.state.revision == current.state.revision) {
                ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
            } else {
                ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
            }
        // The decision reports the stored revision, or null when nothing was stored.
        ProgrammableBackupLifecycleRestoreDecision(ProgrammableBackupLifecycleRestoreTarget.INACTIVITY_VAULT, current.state.walletRootId, current.state.vaultId, current.state.revision, existing?.state?.revision, disposition)
    }

        /**
         * The decoded state is validated before the native hash is computed, and the rebuilt
         * stored state is validated again.
         */
        private fun InactivityLifecycleDecodedState.programmableBackupStoredState(): InactivityStoredState {
        validate()
        return InactivityStoredState(state, beneficiaries, InactivityLifecycleCodec.nativeStateHash(state, beneficiaries)).also { it.validate() }
    }

        // True when the backup's outpoint or covenant is already bound to a different vault.
        private suspend fun InactivityStoredState.programmableBackupBindingCollision(): Boolean {
        // Finding the same vault under the outpoint or covenant is not a collision; only a
        // different vault id is.
        val byOutpoint = dao.stateByOutpoint(state.walletRootId, state.contractOutpoint.transactionId, state.contractOutpoint.index)
        if (byOutpoint != null && byOutpoint.columns.vaultId != state.vaultId) return true
        val byCovenant = dao.stateByCovenant(state.walletRootId, state.covenantId)
        return byCovenant != null && byCovenant.columns.vaultId != state.vaultId
    }

    /**
     * Failures are checked in a fixed order: a batch with both STALE and CONFLICT decisions fails
     * as CONFLICT, and STALE comes before RECONCILIATION_REQUIRED.
     */
    private fun List<ProgrammableBackupLifecycleRestoreDecision>.requireInsertOrIdempotent() {
        firstOrNull {
            it.disposition == ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
        }?.let {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
        firstOrNull {
            it.disposition == ProgrammableBackupLifecycleRestoreDisposition.STALE
        }?.let {
            failProgrammableBackupRestore(ProgrammableBackupLifecycleRestoreFailure.STALE_BACKUP)
        }
        firstOrNull {
            it.disposition ==
                ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
        }?.let {
            failProgrammableBackupRestore(
                ProgrammableBackupLifecycleRestoreFailure.RECONCILIATION_REQUIRED,
            )
        }
    }

    /**
     * Identity and policy mean the immutable policy fields plus an equal beneficiary list.
     */
    private fun InactivityStoredState.hasSameIdentityAndPolicy(
        other: InactivityStoredState,
    ): Boolean =
        state.hasSameImmutablePolicy(other.state) && beneficiaries == other.beneficiaries

    /**
     * Drops the stored hash, keeping only state and beneficiaries.
     */
    private fun InactivityStoredState.decodedState(): InactivityLifecycleDecodedState =
        InactivityLifecycleDecodedState(
            state = state,
            beneficiaries = beneficiaries,
        )

    /** Loads the mutable state without reading a checkpoint or any intent history. */
    internal suspend fun loadState(
        walletRootId: String,
        vaultId: String,
    ): InactivityStoredState? =
        dao.state(walletRootId, vaultId)?.let { decodeState(it) }

    /**
     * Makes two queries, one for the state row and one for its beneficiaries; callers run it
     * inside a transaction so both reads agree.
     */
    private suspend fun decodeState(entity: InactivityStateEntity): InactivityStoredState {
        val beneficiaries = dao.beneficiaries(entity.columns.walletRootId, entity.columns.vaultId)
        return InactivityLifecycleCodec.decodeState(entity, beneficiaries)
    }

    /**
     * Returns null when no checkpoint row exists at that revision; beneficiaries are read for the
     * same revision.
     */
    private suspend fun loadCheckpoint(
        walletRootId: String,
        vaultId: String,
        revision: Long,
    ): InactivityStoredState? =
        dao.checkpoint(walletRootId, vaultId, revision)?.let { entity ->
            InactivityLifecycleCodec.decodeCheckpoint(
                entity,
                dao.checkpointBeneficiaries(walletRootId, vaultId, revision),
            )
        }

    /**
     * A returned checkpoint with a different hash fails as an invalid record; its beneficiaries
     * are loaded by the revision stored on the row.
     */
    private suspend fun loadCheckpointByStateHash(
        walletRootId: String,
        vaultId: String,
        stateHash: String,
    ): InactivityStoredState? =
        dao.checkpointByStateHash(walletRootId, vaultId, stateHash)?.let { entity ->
            if (entity.stateHash != stateHash) {
                invalidInactivityRecord("checkpoint state hash query returned a foreign checkpoint")
            }
            InactivityLifecycleCodec.decodeCheckpoint(
                entity,
                dao.checkpointBeneficiaries(
                    walletRootId,
                    vaultId,
                    entity.columns.revision,
                ),
            )
        }

    /** Decodes intent rows, rejecting more than 128 of them as an invalid record. */
    internal fun List<InactivityIntentEntity>.decodeIntents(): List<InactivityLifecycleIntent> {
        // Callers fetch 129 rows, so a result of exactly 129 trips this check.
        if (size > 128) invalidInactivityRecord("intent bound exceeded")
        return map(InactivityLifecycleCodec::decodeIntent)
    }

    /**
     * Requests 129 rows so decodeIntents can detect more than 128; each decoded intent must match
     * the requested root, vault and outpoint.
     */
    private suspend fun loadIntentsForOutpoint(
        walletRootId: String,
        vaultId: String,
        contractOutpoint: InactivityContractOutpoint,
    ): List<InactivityLifecycleIntent> {
        val entities =
            dao.intentsForOutpoint(
                walletRootId = walletRootId,
                vaultId = vaultId,
                contractTransactionId = contractOutpoint.transactionId,
                contractOutputIndex = contractOutpoint.index.toLong(),
                maximumRows = 129,
            )
        return entities.decodeIntents().onEach { intent ->
            if (intent.walletRootId != walletRootId ||
                intent.vaultId != vaultId ||
                intent.contractOutpoint != contractOutpoint
            ) {
                invalidInactivityRecord("outpoint intent query returned a foreign intent")
            }
        }
    }

    /** Deletes the oldest resolved intents so that one more fits under the 128-intent bound. */
    internal suspend fun makeIntentCapacity(walletRootId: String, vaultId: String) {
        // At or above 128 stored intents, it asks the DAO to delete count minus 127 rows. Example:
        // 128 stored deletes 1, and 130 stored deletes 3.
        val count = dao.intentCount(walletRootId, vaultId)
        if (count < 128) return
        dao.deleteOldestResolvedIntents(
            walletRootId = walletRootId,
            vaultId = vaultId,
            rowsToDelete = count - 127,
        )
    }

    // Runs the write and reports constraint violations and atomic observation conflicts as CONFLICT.
    private suspend inline fun constraintAsConflict(
        block: suspend () -> InactivityLifecycleWriteResult,
    ): InactivityLifecycleWriteResult = try {
        // Inline, so the block runs in the caller's coroutine without an extra lambda object.
        block()
    } catch (_: SQLiteConstraintException) {
        InactivityLifecycleWriteResult.CONFLICT
    } catch (_: AtomicObservationConflictException) {
        InactivityLifecycleWriteResult.CONFLICT
    }

    /**
     * Carries no message; constraintAsConflict only uses its type.
     */
    internal class AtomicObservationConflictException : RuntimeException()

    /**
     * Holds a transition's inputs together with their encoded rows, so the transaction only
     * compares and writes.
     */
    data class PreparedWrite(
        val expectedRevision: Long,
        val expectedStateHash: String,
        val previous: InactivityStoredState,
        val resulting: InactivityStoredState,
        val event: InactivityLifecycleEvent,
        val resultingEntity: InactivityStateEntity,
        val checkpointEntity: InactivityCheckpointEntity,
        val resultingBeneficiaries: List<InactivityBeneficiaryEntity>,
        val checkpointBeneficiaries: List<InactivityCheckpointBeneficiaryEntity>,
        val eventEntity: InactivityEventEntity,
    )

    /**
     * Pairs a validated restored state with its optional predecessor, both carrying recomputed
     * hashes.
     */
    private data class ProgrammableBackupRestoreRecord(
        val current: InactivityStoredState,
        val previous: InactivityStoredState?,
    )
}
