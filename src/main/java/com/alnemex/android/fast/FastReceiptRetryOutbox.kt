/*
 * Keeps a durable retry queue for fast-receipt wake requests as JSON in a private
 * SharedPreferences file, next to a suppression ledger of receipts that are already terminal
 * (accepted, retired or aged out) and must not be sent again. Staging checks permission and
 * admission, merges the request into the queue and may claim a first attempt at once. Each claim
 * then ends through markTransportStarted followed by completeAccepted, restoreUnsentAttempt,
 * finishUnsentAttemptFailure or finishRetryableTransportAmbiguity, while the worker lists due
 * entries with loadDue and claims them with markAttempt. All storage access is serialized on one
 * companion-level lock shared by every instance. Any malformed stored entry wipes queue and ledger
 * and starts a quarantine, during which the read paths return nothing.
 */
package com.alnemex.android.fast

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.chat.directAuxiliaryProbeAckExactOwnerTag
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.push.AlneMexDurableSuppressionLedger
import com.alnemex.android.push.AlneMexDurableSuppressionRecord
import com.alnemex.android.push.AlneMexDurableSuppressionState
import com.alnemex.android.push.AlneMexPeerPushCircuitStore
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.directAuxiliaryConnectedContactAuthority
import com.alnemex.android.push.sanitizePersistedAttemptMetadata
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Store behind FastReceiptRetryStore. When admissionOverride is set, it replaces the base
 * admission check and also turns off the outbound-policy and peer-circuit rechecks made under the
 * lock. scheduleRetry defaults to enqueuing FastReceiptRetryWorker for the owner authority.
 */
internal class FastReceiptRetryOutbox(
    context: Context,
    private val admissionOverride: (suspend (FastPushWakeRequest, FastReceiptOwnerAuthority) -> Boolean)? = null,
    internal val scheduleRetry: suspend (Context, FastReceiptOwnerAuthority) -> Unit = { scheduledContext, authority ->
        FastReceiptRetryWorker.enqueue(
            context = scheduledContext,
            ownerAuthority = authority,
        )
    },
) : FastReceiptRetryStore {
    // Holds the application context, so a store kept for a long time does not keep a shorter-lived
    // Context alive.
    internal val appContext = context.applicationContext
    // One file holds three keys: the entry array, the suppression ledger and the quarantine
    // deadline.
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Collapses the outcome to a handle or null, so callers of this form cannot tell
    // AlreadyTerminal apart from Unavailable.
    override suspend fun stage(
        request: FastPushWakeRequest,
        ownerAuthority: FastReceiptOwnerAuthority,
    ): FastReceiptRetryHandle? {
        return when (val outcome = stageOutcome(request, ownerAuthority)) {
            is FastReceiptStageOutcome.Ready -> outcome.handle
            FastReceiptStageOutcome.AlreadyTerminal,
            FastReceiptStageOutcome.Unavailable -> null
        }
    }

    // Normal staging: a newly enqueued entry may be claimed and dispatched immediately.
    override suspend fun stageOutcome(
        request: FastPushWakeRequest,
        ownerAuthority: FastReceiptOwnerAuthority,
    ): FastReceiptStageOutcome {
        return stageOutcomeInternal(
            request = request,
            ownerAuthority = ownerAuthority,
            awaitingLocalRead = false,
        )
    }

    // Stages the entry but leaves it unclaimed with awaitingLocalRead set. loadDue skips it until
    // confirmLocalRead or activateAwaitingLocalRead clears the flag.
    override suspend fun stageAwaitingLocalRead(
        request: FastPushWakeRequest,
        ownerAuthority: FastReceiptOwnerAuthority,
    ): FastReceiptStageOutcome {
        return stageOutcomeInternal(
            request = request,
            ownerAuthority = ownerAuthority,
            awaitingLocalRead = true,
        )
    }

    // Runs on Dispatchers.IO because every save uses the blocking commit(). Admission is checked
    // first outside the lock, since it suspends and queries other stores. The cheaper checks are
    // then repeated under the lock, because the state may change in between.
    private suspend fun stageOutcomeInternal(
        request: FastPushWakeRequest,
        ownerAuthority: FastReceiptOwnerAuthority,
        awaitingLocalRead: Boolean,
    ): FastReceiptStageOutcome = withContext(Dispatchers.IO) {
        // Refreshes availability so the gate read next reflects current permission.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return@withContext FastReceiptStageOutcome.Unavailable
        }
        // A request that cannot be turned into a queue entry is reported as Unavailable, and
        // nothing is written.
        val pending = PendingFastReceiptRetry.fromRequest(request, ownerAuthority)
            ?: return@withContext FastReceiptStageOutcome.Unavailable
        // When an override exists, its answer is final and the base admission check is not
        // consulted.
        val admissionAllowed = admissionOverride?.invoke(request, ownerAuthority)
            ?: fastReceiptBaseAdmissionAllowed(appContext, pending)
        if (!admissionAllowed) {
            return@withContext FastReceiptStageOutcome.Unavailable
        }
        // synchronized cannot suspend, so only blocking work happens inside, which is acceptable
        // on the IO dispatcher.
        val outcome: FastReceiptStageOutcome = synchronized(lock) {
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            // Uses the request's creation time rather than the wall clock, so retention, lease,
            // backoff and suppression during staging are all judged at that instant.
            val nowMillis = request.createdAtMillis
            when {
                !AlneMexPushPermissionGate.outboundAllowed -> FastReceiptStageOutcome.Unavailable
                // Without an override, the outbound policy and peer circuit are re-read here
                // because the admission check above ran outside the lock.
                admissionOverride == null && !FastPushOutboundPolicy.allowed -> FastReceiptStageOutcome.Unavailable
                admissionOverride == null && !AlneMexPeerPushCircuitStore(appContext).admissionEligible(
                    senderAddress = pending.fromWallet,
                    recipientAddress = pending.toWallet,
                    nowMillis = nowMillis,
                ) -> FastReceiptStageOutcome.Unavailable
                else -> {
                    // Entries are loaded before the suppression state, so a quarantine written by
                    // loadLocked on corrupt data is already visible when the ledger is read next.
                    val existing = loadLocked()
                    val state = loadSuppressionStateLocked(request.createdAtMillis)
                    var suppressionRecords = state.records
                    when {
                        // A quarantined store refuses to stage, which reports Unavailable rather
                        // than AlreadyTerminal.
                        state.isQuarantined(request.createdAtMillis) -> FastReceiptStageOutcome.Unavailable
                        // A live suppression record for this receipt's group hash means it was
                        // already accepted or retired, so it is not queued again.
                        AlneMexDurableSuppressionLedger.suppresses(
                            records = suppressionRecords,
                            groupHash = suppressionGroupHash(pending),
                            minimumRank = 0,
                            nowMillis = request.createdAtMillis,
                        ) -> FastReceiptStageOutcome.AlreadyTerminal
                        else -> {
                            // Entries past retention that are idle are dropped and recorded as suppressed.
                            val retained = existing.filter { retry ->
                                val withinRetention = isWithinRetention(retry, nowMillis)
                                // An entry with a live lease or a started transport is kept even
                                // after retention ends, so the attempt in flight can still report
                                // its result against a stored entry.
                                val leased = hasActiveAttemptLease(retry, nowMillis)
                                val transportStarted = retry.transportStartedAtMillis != null
                                val keep = when {
                                    withinRetention || leased || transportStarted -> true
                                    else -> {
                                        // Dropped entries get a suppression record that lasts for
                                        // the suppression horizon, so the same receipt cannot be
                                        // staged again while that record is live.
                                        val record = suppressionRecord(
                                            pending = retry,
                                            untilMillis = AlneMexDurableSuppressionLedger.saturatedDeadline(
                                                nowMillis = nowMillis,
                                                horizonMillis = suppressionHorizonMillis,
                                            ),
                                        )
                                        // suppressionRecords is rebuilt inside the filter, and the
                                        // result is persisted with the queue below.
                                        suppressionRecords = AlneMexDurableSuppressionLedger.upsert(
                                            records = suppressionRecords,
                                            record = record,
                                        )
                                        // Returning false removes the expired entry from the
                                        // retained list.
                                        false
                                    }
                                }
                                keep
                            }
                            when {
                                // Checked again because the filter may just have retired an older
                                // entry with this same key. For example, an existing entry that
                                // reached 32 attempts now suppresses its own restaging and yields
                                // AlreadyTerminal.
                                AlneMexDurableSuppressionLedger.suppresses(
                                    records = suppressionRecords,
                                    groupHash = suppressionGroupHash(pending),
                                    minimumRank = 0,
                                    nowMillis = nowMillis,
                                ) -> FastReceiptStageOutcome.AlreadyTerminal
                                else -> {
                                    // Keys are unique in storage, so there is at most one match.
                                    val existingPending = retained.firstOrNull { retry ->
                                        retry.key == pending.key
                                    }
                                    // Merging keeps the first creation time, so retention age
                                    // counts from the first staging. It takes the later expiry and
                                    // keeps the attempt counters, claim, lease and transport
                                    // state, and the stored awaitingLocalRead flag wins over the
                                    // argument. Example: stored created 1,000 and expiring 5,000,
                                    // new request created 2,000 and expiring 8,000, gives created
                                    // 1,000 and expiring 8,000.
                                    val staged = pending.copy(
                                        createdAtMillis = existingPending?.createdAtMillis
                                            ?: pending.createdAtMillis,
                                        expiresAtMillis = maxOf(
                                            existingPending?.expiresAtMillis ?: 0L,
                                            pending.expiresAtMillis,
                                        ),
                                        lastAttemptAtMillis = existingPending?.lastAttemptAtMillis ?: 0L,
                                        attempts = existingPending?.attempts ?: 0,
                                        awaitingLocalRead = existingPending?.awaitingLocalRead
                                            ?: awaitingLocalRead,
                                        attemptClaimId = existingPending?.attemptClaimId,
                                        attemptClaimedAtMillis = existingPending?.attemptClaimedAtMillis
                                            ?: 0L,
                                        attemptLeaseExpiresAtMillis = existingPending
                                            ?.attemptLeaseExpiresAtMillis ?: 0L,
                                        transportStartedAtMillis = existingPending
                                            ?.transportStartedAtMillis,
                                    )
                                    // Replaces the old entry instead of appending, because
                                    // loadLocked quarantines the whole queue when keys repeat.
                                    val unique = retained
                                        .filterNot { retry -> retry.key == pending.key }
                                        .plus(staged)
                                    // Null means a cap would be exceeded. The stage then fails as
                                    // Unavailable, and no write happens, not even the retention
                                    // suppressions recorded above.
                                    val bounded = boundedEntriesOrNull(
                                        entries = unique,
                                        protectedNewKey = staged.key,
                                        nowMillis = nowMillis,
                                        totalSuppressionCount = suppressionRecords.size,
                                        protectedScopeHash = suppressionScopeHash(staged),
                                        scopeSuppressionCount = suppressionRecords.count { record ->
                                            record.scopeHash == suppressionScopeHash(staged)
                                        },
                                    ) ?: return@synchronized FastReceiptStageOutcome.Unavailable
                                    // Queue and ledger, including any suppressions added by the
                                    // retention filter, go out in one commit.
                                    saveStateLocked(
                                        entries = bounded,
                                        suppressionState = state.copy(records = suppressionRecords),
                                    )
                                    // Only a fresh entry that is not awaiting a local read is
                                    // claimed here. A restaged existing entry keeps its current
                                    // claim and backoff and waits for the worker. claimLocked
                                    // reloads storage, so it sees the entry saved just above.
                                    val attemptClaim = if (
                                        existingPending == null && !staged.awaitingLocalRead
                                    ) {
                                        // The claim uses the request time, so a fresh entry with
                                        // zero attempts passes the zero backoff.
                                        claimLocked(
                                            entry = staged,
                                            nowMillis = request.createdAtMillis,
                                        )
                                    } else {
                                        null
                                    }
                                    // The handle keeps both the prior and the staged snapshot,
                                    // which later compare-and-set calls such as discardUnsentStage
                                    // and confirmLocalRead rely on. shouldDispatch is true only
                                    // when a claim was taken.
                                    FastReceiptStageOutcome.Ready(
                                        FastReceiptRetryHandle(
                                            ownerAuthority = staged.ownerAuthority,
                                            entryKey = staged.key,
                                            durablyOwned = true,
                                            attemptClaim = attemptClaim,
                                            priorEntry = existingPending,
                                            stagedEntry = staged,
                                            claimManaged = true,
                                            newlyEnqueued = existingPending == null,
                                            shouldDispatch = attemptClaim != null,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // A new entry left without a claim, either because it awaits a local read or because
        // claimLocked refused, needs the worker scheduled. This runs outside the lock because
        // scheduleRetry suspends.
        if (
            outcome is FastReceiptStageOutcome.Ready &&
            outcome.handle.newlyEnqueued &&
            outcome.handle.attemptClaim == null
        ) {
            scheduleRetry(appContext, outcome.handle.ownerAuthority)
        }
        outcome
    }

    // Activates the entry only if storage still holds exactly the staged snapshot with
    // awaitingLocalRead set. Otherwise the handle comes back unchanged.
    override suspend fun confirmLocalRead(
        handle: FastReceiptRetryHandle,
    ): FastReceiptRetryHandle = withContext(Dispatchers.IO) {
        // activateAwaitingLocalRead and claimLocked take the same lock again, which JVM monitors
        // allow from the same thread.
        synchronized(lock) {
            val staged = handle.stagedEntry
            if (staged == null || !activateAwaitingLocalRead(staged)) {
                return@synchronized handle
            }
            val activated = staged.copy(awaitingLocalRead = false)
            // Claims at wall-clock time against the activated copy, which now equals the stored
            // entry. A null claim leaves shouldDispatch false.
            val attemptClaim = claimLocked(activated, System.currentTimeMillis())
            FastReceiptRetryHandle(
                ownerAuthority = handle.ownerAuthority,
                entryKey = handle.entryKey,
                durablyOwned = true,
                attemptClaim = attemptClaim,
                priorEntry = handle.priorEntry,
                stagedEntry = activated,
                claimManaged = true,
                newlyEnqueued = handle.newlyEnqueued,
                shouldDispatch = attemptClaim != null,
            )
        }
    }

    // Marks the receipt terminal after the peer accepted it. The request must rebuild to the
    // handle's key. With a claim, that claim must name the same key and owner and still match
    // storage. A handle that is not claim-managed uses the rebuilt entry as both sides of the
    // claim, so the stored entry must equal it on owner, claim id, attempts and last attempt time.
    override suspend fun completeAccepted(
        request: FastPushWakeRequest,
        handle: FastReceiptRetryHandle,
    ) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val attemptClaim = handle.attemptClaim
            val pending = PendingFastReceiptRetry.fromRequest(request, handle.ownerAuthority)
            val accepted = when {
                pending == null -> false
                handle.entryKey != pending.key -> false
                attemptClaim != null -> {
                    pending.key == attemptClaim.attempted.key &&
                        attemptClaim.attempted.ownerAuthority == handle.ownerAuthority &&
                        completeAccepted(attemptClaim, request.createdAtMillis)
                }
                !handle.claimManaged -> markAcceptedDurably(
                    FastReceiptRetryAttemptClaim(previous = pending, attempted = pending),
                    request.createdAtMillis,
                )
                else -> false
            }
            // Throws IllegalStateException, so a failed terminalization surfaces to the caller
            // instead of returning quietly.
            check(accepted) { "Fast receipt local terminalization could not be persisted" }
        }
    }

    // Changes no storage. It only reports whether the stored entry is still exactly the prior
    // snapshot. Without a prior snapshot, it returns the handle's newlyEnqueued flag.
    override suspend fun discardUnsentStage(
        handle: FastReceiptRetryHandle,
    ): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val priorEntry = handle.priorEntry ?: return@withContext handle.newlyEnqueued
            loadLocked().any { current ->
                current.key == handle.entryKey && current == priorEntry
            }
        }
    }

    // Delegates when a claim exists. Without a claim, it reports true only for handles that are
    // not claim-managed.
    override suspend fun markTransportStarted(
        handle: FastReceiptRetryHandle,
    ): Boolean {
        return handle.attemptClaim?.let { claim ->
            markTransportStarted(claim)
        } ?: !handle.claimManaged
    }

    // Rolls the claim back to its previous counters, and schedules the worker only when storage
    // actually changed.
    override suspend fun restoreUnsentAttempt(
        handle: FastReceiptRetryHandle,
    ): Boolean {
        val changed = handle.attemptClaim?.let(::restoreUnsentAttempt) == true
        if (changed) {
            scheduleRetry(appContext, handle.ownerAuthority)
        }
        return changed
    }

    // Claim-based form used without a handle. The schedule target is the claim's owner authority.
    internal suspend fun restoreUnsentAttemptAndSchedule(claim: FastReceiptRetryAttemptClaim): Boolean {
        val changed = restoreUnsentAttempt(claim)
        if (changed) {
            scheduleRetry(appContext, claim.attempted.ownerAuthority)
        }
        return changed
    }

    // Claim-based form: records the failed attempt and schedules the worker when storage changed.
    internal suspend fun finishUnsentAttemptFailureAndSchedule(
        claim: FastReceiptRetryAttemptClaim,
    ): Boolean {
        val changed = finishUnsentAttemptFailure(claim)
        if (changed) {
            scheduleRetry(appContext, claim.attempted.ownerAuthority)
        }
        return changed
    }

    // Handle-based form. A handle without a claim changes nothing and schedules nothing.
    override suspend fun finishUnsentAttemptFailure(
        handle: FastReceiptRetryHandle,
    ): Boolean {
        val changed = handle.attemptClaim?.let(::finishUnsentAttemptFailure) == true
        if (changed) {
            scheduleRetry(appContext, handle.ownerAuthority)
        }
        return changed
    }

    // Applies only to claims whose transport already started. On success, the worker is scheduled
    // to retry after backoff.
    override suspend fun finishRetryableTransportAmbiguity(
        handle: FastReceiptRetryHandle,
    ): Boolean {
        val changed = handle.attemptClaim?.let(::finishRetryableTransportAmbiguity) == true
        if (changed) {
            scheduleRetry(appContext, handle.ownerAuthority)
        }
        return changed
    }

    // Reads the same two global flags as the base admission check, without the per-route contact
    // and circuit checks.
    override suspend fun refreshOutboundAllowed(): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        return AlneMexPushPermissionGate.outboundAllowed && FastPushOutboundPolicy.allowed
    }

    // Prefers the claimed entry and otherwise rebuilds one from the request. A key or owner that
    // differs from the handle denies admission before any store is queried.
    override suspend fun finalAdmissionAllowed(
        request: FastPushWakeRequest,
        handle: FastReceiptRetryHandle,
    ): Boolean {
        val pending = handle.attemptClaim?.attempted
            ?: PendingFastReceiptRetry.fromRequest(request, handle.ownerAuthority)
            ?: return false
        if (
            handle.entryKey != pending.key ||
            pending.ownerAuthority != handle.ownerAuthority
        ) return false
        return admissionOverride?.invoke(request, handle.ownerAuthority)
            ?: fastReceiptBaseAdmissionAllowed(appContext, pending)
    }

    // Uses the most advanced snapshot available: the claimed entry, then the staged one, then the
    // prior one. With none of them, admission counts as revoked.
    override suspend fun authoritativeAdmissionRevoked(
        handle: FastReceiptRetryHandle,
    ): Boolean {
        val attempted = handle.attemptClaim?.attempted ?: handle.stagedEntry ?: handle.priorEntry
            ?: return true
        return if (admissionOverride == null) {
            fastReceiptAuthoritativeAdmissionRevoked(appContext, attempted)
        } else {
            // With an override, revocation means the override now denies a request rebuilt from
            // the entry.
            !admissionOverride.invoke(attempted.toWakeRequest(), handle.ownerAuthority)
        }
    }

    // Retires the stored entry matching the snapshot's key, owner and claim id. retireIneligible
    // then demands full equality, removes the entry and writes its suppression record.
    override suspend fun retireRevokedAdmission(
        handle: FastReceiptRetryHandle,
    ): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val handlePending = handle.attemptClaim?.attempted
                ?: handle.stagedEntry
                ?: handle.priorEntry
                ?: return@synchronized false
            val current = loadLocked().firstOrNull { retry ->
                retry.key == handlePending.key &&
                    retry.ownerAuthority == handlePending.ownerAuthority &&
                    retry.attemptClaimId == handlePending.attemptClaimId
            } ?: return@synchronized false
            retireIneligible(current)
        }
    }

    // Lists entries the worker may claim: owned by the authority, not suppressed, not awaiting a
    // local read, within retention, not in transport, not leased, and past backoff. At most 12 are
    // returned. Example: attempts 3, last attempt at t, so the entry is due from t + 60,000.
    // Nothing is claimed here; markAttempt rechecks every condition.
    fun loadDue(
        activeAuthority: FastReceiptOwnerAuthority,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<PendingFastReceiptRetry> = synchronized(lock) {
        val state = loadSuppressionStateLocked(nowMillis)
        // Quarantine hides the whole queue from the worker.
        if (state.isQuarantined(nowMillis)) return@synchronized emptyList()
        loadLocked()
            .asSequence()
            .filter { retry -> retry.ownerAuthority == activeAuthority }
            .filterNot { retry ->
                AlneMexDurableSuppressionLedger.suppresses(
                    records = state.records,
                    groupHash = suppressionGroupHash(retry),
                    minimumRank = 0,
                    nowMillis = nowMillis,
                )
            }
            .filter { retry -> isRetained(retry, nowMillis) }
            .filterNot { retry -> retry.transportStartedAtMillis != null }
            .filterNot { retry -> hasActiveAttemptLease(retry, nowMillis) }
            .filter { retry -> nowMillis - retry.lastAttemptAtMillis >= retryDelayMillis(retry.attempts) }
            .take(BATCH_LIMIT)
            .toList()
    }

    // Lists the owner's entries still awaiting a local read that are not suppressed, capped at 12.
    // Unlike loadDue, retention is not checked.
    fun loadAwaitingLocalRead(
        activeAuthority: FastReceiptOwnerAuthority,
    ): List<PendingFastReceiptRetry> = synchronized(lock) {
        val nowMillis = System.currentTimeMillis()
        val state = loadSuppressionStateLocked(nowMillis)
        if (state.isQuarantined(nowMillis)) {
            emptyList()
        } else {
            loadLocked()
                .asSequence()
                .filter { retry ->
                    retry.ownerAuthority == activeAuthority &&
                        retry.awaitingLocalRead &&
                        !AlneMexDurableSuppressionLedger.suppresses(
                            records = state.records,
                            groupHash = suppressionGroupHash(retry),
                            minimumRank = 0,
                            nowMillis = nowMillis,
                        )
                }
                .take(BATCH_LIMIT)
                .toList()
        }
    }

    // Compare-and-set: succeeds only when storage holds exactly this entry with the flag set. Only
    // the entry array is written; the ledger is untouched.
    fun activateAwaitingLocalRead(entry: PendingFastReceiptRetry): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == entry.key }
        if (index < 0 || entries[index] != entry || !entry.awaitingLocalRead) {
            return@synchronized false
        }
        val updated = entries.toMutableList()
        updated[index] = entry.copy(awaitingLocalRead = false)
        saveLocked(updated)
        true
    }

    // Same guard as activation. It removes the entry without a suppression record, so the same
    // receipt can later be staged again.
    fun discardAwaitingLocalRead(entry: PendingFastReceiptRetry): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == entry.key }
        if (index < 0 || entries[index] != entry || !entry.awaitingLocalRead) {
            return@synchronized false
        }
        saveLocked(entries.filterIndexed { currentIndex, _ -> currentIndex != index })
        true
    }

    // Counts leased, in-flight and awaiting-local-read entries as pending too, as long as they are
    // within retention and not suppressed.
    fun hasPendingForAuthority(
        activeAuthority: FastReceiptOwnerAuthority,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val state = loadSuppressionStateLocked(nowMillis)
        !state.isQuarantined(nowMillis) && loadLocked().any { retry ->
            retry.ownerAuthority == activeAuthority &&
                isWithinRetention(retry, nowMillis) &&
                !AlneMexDurableSuppressionLedger.suppresses(
                    records = state.records,
                    groupHash = suppressionGroupHash(retry),
                    minimumRank = 0,
                    nowMillis = nowMillis,
                )
        }
    }

    // Earliest next attempt time across the owner's live entries. It is null when quarantined or
    // when nothing remains. A value already in the past means an entry is due now.
    fun nextAttemptAtMillisForAuthority(
        activeAuthority: FastReceiptOwnerAuthority,
        nowMillis: Long = System.currentTimeMillis(),
    ): Long? = synchronized(lock) {
        val state = loadSuppressionStateLocked(nowMillis)
        if (state.isQuarantined(nowMillis)) return@synchronized null
        loadLocked()
            .asSequence()
            .filter { retry ->
                retry.ownerAuthority == activeAuthority &&
                    isWithinRetention(retry, nowMillis)
            }
            .filterNot { retry ->
                AlneMexDurableSuppressionLedger.suppresses(
                    records = state.records,
                    groupHash = suppressionGroupHash(retry),
                    minimumRank = 0,
                    nowMillis = nowMillis,
                )
            }
            .map { retry -> nextAttemptAtMillis(retry, nowMillis) }
            .minOrNull()
    }

    // Same test as hasPendingForAuthority, across all owners.
    fun hasAnyPending(nowMillis: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        val state = loadSuppressionStateLocked(nowMillis)
        !state.isQuarantined(nowMillis) && loadLocked().any { retry ->
            isWithinRetention(retry, nowMillis) &&
                !AlneMexDurableSuppressionLedger.suppresses(
                    records = state.records,
                    groupHash = suppressionGroupHash(retry),
                    minimumRank = 0,
                    nowMillis = nowMillis,
                )
        }
    }

    // The claim rechecks that the entry is unchanged and due. Null means another caller changed it
    // or it is not claimable.
    fun markAttempt(
        entry: PendingFastReceiptRetry,
        nowMillis: Long = System.currentTimeMillis(),
    ): FastReceiptRetryAttemptClaim? = synchronized(lock) {
        claimLocked(entry, nowMillis)
    }

    // Extends the lease to the five-minute transport lease and stamps the start time. Example: now
    // 100,000 gives a lease until 400,000. If the transport was already started, it returns true
    // without touching the lease.
    fun markTransportStarted(
        claim: FastReceiptRetryAttemptClaim,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == claim.attempted.key }
        if (index < 0) {
            false
        } else {
            val current = entries[index]
            if (!current.matchesAttemptClaim(claim)) {
                false
            } else {
                if (current.transportStartedAtMillis == null) {
                    val updated = entries.toMutableList()
                    updated[index] = current.copy(
                        attemptLeaseExpiresAtMillis = nowMillis + transportLeaseMillis,
                        transportStartedAtMillis = nowMillis,
                    )
                    saveLocked(updated)
                }
                true
            }
        }
    }

    // Undoes a claim whose send never began, restoring the previous attempts, last attempt time,
    // claim and lease. Example: a claim that raised attempts from 2 to 3 puts 2 back, so the
    // attempt neither counts nor adds backoff. It is refused once transport started, because the
    // receipt may have gone out.
    fun restoreUnsentAttempt(claim: FastReceiptRetryAttemptClaim): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == claim.attempted.key }
        if (index < 0) {
            false
        } else {
            val current = entries[index]
            val matchesAttempt = current.ownerAuthority == claim.attempted.ownerAuthority &&
                current.attemptClaimId == claim.attempted.attemptClaimId &&
                current.attempts == claim.attempted.attempts &&
                current.lastAttemptAtMillis == claim.attempted.lastAttemptAtMillis
            if (!matchesAttempt || current.transportStartedAtMillis != null) {
                false
            } else {
                val updated = current.copy(
                    lastAttemptAtMillis = claim.previous.lastAttemptAtMillis,
                    attempts = claim.previous.attempts,
                    attemptClaimId = claim.previous.attemptClaimId,
                    attemptClaimedAtMillis = claim.previous.attemptClaimedAtMillis,
                    attemptLeaseExpiresAtMillis = claim.previous.attemptLeaseExpiresAtMillis,
                    transportStartedAtMillis = claim.previous.transportStartedAtMillis,
                )
                val replacement = entries.toMutableList()
                replacement[index] = updated
                saveLocked(replacement)
                true
            }
        }
    }

    // Keeps the raised attempt count and last attempt time, so backoff grows, but clears the claim
    // and lease so the entry is claimable again once due.
    fun finishUnsentAttemptFailure(
        claim: FastReceiptRetryAttemptClaim,
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == claim.attempted.key }
        if (index < 0) {
            false
        } else {
            val current = entries[index]
            if (!current.matchesAttemptClaim(claim) || current.transportStartedAtMillis != null) {
                false
            } else {
                val updated = current.copy(
                    attemptClaimId = null,
                    attemptClaimedAtMillis = 0L,
                    attemptLeaseExpiresAtMillis = 0L,
                    transportStartedAtMillis = null,
                )
                val replacement = entries.toMutableList()
                replacement[index] = updated
                saveLocked(replacement)
                true
            }
        }
    }

    // Claim-based form. Only changes that succeed schedule the worker.
    internal suspend fun finishRetryableTransportAmbiguityAndSchedule(
        claim: FastReceiptRetryAttemptClaim,
    ): Boolean {
        val changed = finishRetryableTransportAmbiguity(claim)
        if (changed) {
            scheduleRetry(appContext, claim.attempted.ownerAuthority)
        }
        return changed
    }

    // Requires a started transport. The entry becomes claimable again with its attempt still
    // counted, so a repeat is possible and waits for backoff.
    fun finishRetryableTransportAmbiguity(
        claim: FastReceiptRetryAttemptClaim,
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == claim.attempted.key }
        if (index < 0) {
            false
        } else {
            val current = entries[index]
            if (!current.matchesAttemptClaim(claim) || current.transportStartedAtMillis == null) {
                false
            } else {
                val updated = current.retryableAfterTransportAmbiguity()
                val replacement = entries.toMutableList()
                replacement[index] = updated
                saveLocked(replacement)
                true
            }
        }
    }

    // Terminalizes an accepted receipt whose stored entry still matches the claim.
    fun completeAccepted(
        claim: FastReceiptRetryAttemptClaim,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == claim.attempted.key }
        if (index < 0 || !entries[index].matchesAttemptClaim(claim)) {
            false
        } else {
            val updatedState = acceptedSuppressionStateLocked(entries[index], nowMillis)
            // The suppression record is committed before the entry itself is removed.
            saveStateLocked(
                entries = entries,
                suppressionState = updatedState,
            )
            // If the process dies between the two commits, the entry stays behind but is already
            // suppressed, so loadDue skips it and prune removes it.
            saveStateLocked(
                entries = entries.filterIndexed { currentIndex, _ -> currentIndex != index },
                suppressionState = updatedState,
            )
            true
        }
    }

    // Writes only the suppression record and leaves the entry stored. The read paths then skip it,
    // and prune later removes it.
    internal fun markAcceptedDurably(
        claim: FastReceiptRetryAttemptClaim,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == claim.attempted.key }
        if (index < 0 || !entries[index].matchesAttemptClaim(claim)) {
            false
        } else {
            saveStateLocked(
                entries = entries,
                suppressionState = acceptedSuppressionStateLocked(entries[index], nowMillis),
            )
            true
        }
    }

    // Returns how many entries were removed. Entries that are only reset after a transport
    // ambiguity are not counted.
    fun prune(nowMillis: Long = System.currentTimeMillis()): Int = synchronized(lock) {
        val entries = loadLocked()
        val state = loadSuppressionStateLocked(nowMillis)
        var suppressionRecords = state.records
        var removed = 0
        val retained = entries
            .mapNotNull { entry ->
                val eventHash = suppressionGroupHash(entry)
                // Order matters. Suppressed entries go first, even with a live lease. Leased
                // entries are kept. A started transport whose lease lapsed becomes retryable. Then
                // retention decides.
                when {
                    AlneMexDurableSuppressionLedger.suppresses(
                        records = suppressionRecords,
                        groupHash = eventHash,
                        minimumRank = 0,
                        nowMillis = nowMillis,
                    ) -> {
                        removed += 1
                        null
                    }
                    hasActiveAttemptLease(entry, nowMillis) -> entry
                    entry.transportStartedAtMillis != null ->
                        entry.retryableAfterTransportAmbiguity()
                    // Awaiting-local-read entries are kept while within retention, because this
                    // check does not look at that flag.
                    isWithinRetention(entry, nowMillis) -> entry
                    else -> {
                        removed += 1
                        suppressionRecords = AlneMexDurableSuppressionLedger.upsert(
                            records = suppressionRecords,
                            record = suppressionRecord(
                                pending = entry,
                                untilMillis = AlneMexDurableSuppressionLedger.saturatedDeadline(
                                    nowMillis = nowMillis,
                                    horizonMillis = suppressionHorizonMillis,
                                ),
                            ),
                        )
                        null
                    }
                }
            }
        // Rewrites queue and ledger in one commit even when nothing changed.
        saveStateLocked(
            entries = retained,
            suppressionState = state.copy(records = suppressionRecords),
        )
        removed
    }

    // Treats every started transport as ambiguous regardless of its lease, clearing claim and
    // transport but keeping the counted attempt. Returns how many entries were reset.
    internal fun retireTransportStartedAfterProcessDeath(
        nowMillis: Long = System.currentTimeMillis(),
    ): Int = synchronized(lock) {
        val entries = loadLocked()
        val affectedCount = entries.count { entry -> entry.transportStartedAtMillis != null }
        // Skips loading the ledger and writing anything when no entry is in transport.
        if (affectedCount == 0) return@synchronized 0
        val state = loadSuppressionStateLocked(nowMillis)
        val retired = entries.map { entry ->
            if (entry.transportStartedAtMillis == null) {
                entry
            } else {
                entry.retryableAfterTransportAmbiguity()
            }
        }
        saveStateLocked(retired, state)
        affectedCount
    }

    // Raw view: no quarantine, suppression or retention filtering beyond the owner match.
    internal fun entriesForAuthority(
        ownerAuthority: FastReceiptOwnerAuthority,
    ): List<PendingFastReceiptRetry> = synchronized(lock) {
        loadLocked().filter { entry -> entry.ownerAuthority == ownerAuthority }
    }

    // Removes the stored entry only when it equals the given one exactly, and records a
    // suppression lasting the horizon so it cannot be restaged.
    internal fun retireIneligible(
        entry: PendingFastReceiptRetry,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current ->
            current.key == entry.key && current == entry
        }
        if (index < 0) return@synchronized false
        val state = loadSuppressionStateLocked(nowMillis)
        val updatedRecords = AlneMexDurableSuppressionLedger.upsert(
            records = state.records,
            record = suppressionRecord(
                pending = entries[index],
                untilMillis = AlneMexDurableSuppressionLedger.saturatedDeadline(
                    nowMillis = nowMillis,
                    horizonMillis = suppressionHorizonMillis,
                ),
            ),
        )
        saveStateLocked(
            entries = entries.filterIndexed { currentIndex, _ -> currentIndex != index },
            suppressionState = state.copy(records = updatedRecords),
        )
        true
    }

    // Returns null when staging would break a cap: more than 256 entries, or entries plus ledger
    // records above 8,192. Example: 200 entries and 8,000 records make 8,200, which is rejected.
    private fun boundedEntriesOrNull(
        entries: List<PendingFastReceiptRetry>,
        protectedNewKey: String,
        nowMillis: Long,
        totalSuppressionCount: Int,
        protectedScopeHash: String,
        scopeSuppressionCount: Int,
    ): List<PendingFastReceiptRetry>? {
        val totalOverflow = maxOf(
            entries.size - MAX_PENDING_ENTRIES,
            entries.size + totalSuppressionCount - maxTotalRecords,
        )
        if (totalOverflow > 0) return null
        // Per owner scope, that scope's entries plus its suppression records must not exceed
        // 4,096.
        val scopeReceiptCount = entries.count { entry ->
            suppressionScopeHash(entry) == protectedScopeHash
        }
        if ((scopeReceiptCount + scopeSuppressionCount - maxRecordsPerOwnerScope).coerceAtLeast(0) > 0) {
            return null
        }
        // Surviving entries are stored oldest first. sortedBy is stable, so equal creation times
        // keep their order.
        return entries
            .sortedBy { entry -> entry.createdAtMillis }
    }

    // Copy of the raw queue, taken under the lock.
    internal fun snapshot(): List<PendingFastReceiptRetry> = synchronized(lock) {
        loadLocked()
    }

    // Reading the ledger here may itself apply its fail-closed handling.
    internal fun suppressionSnapshot(
        nowMillis: Long = System.currentTimeMillis(),
    ): List<AlneMexDurableSuppressionRecord> = synchronized(lock) {
        loadSuppressionStateLocked(nowMillis).records
    }

    // An entry awaiting a local read is never due, whatever its age.
    private fun isRetained(
        entry: PendingFastReceiptRetry,
        nowMillis: Long,
    ): Boolean = !entry.awaitingLocalRead && isWithinRetention(entry, nowMillis)

    // Retention ends at 32 attempts, after seven days from creation, or at expiry, whichever comes
    // first. Example: created at 0, so it is out at 604,800,001 ms even if not yet expired.
    private fun isWithinRetention(
        entry: PendingFastReceiptRetry,
        nowMillis: Long,
    ): Boolean {
        return entry.attempts < MAX_ATTEMPTS &&
            nowMillis - entry.createdAtMillis <= MAX_AGE_MS &&
            entry.expiresAtMillis > nowMillis
    }

    // A lease counts only with a non-blank claim id and an expiry in the future. A stale lease
    // therefore no longer blocks a new claim.
    private fun hasActiveAttemptLease(
        entry: PendingFastReceiptRetry,
        nowMillis: Long,
    ): Boolean {
        return !entry.attemptClaimId.isNullOrBlank() &&
            entry.attemptLeaseExpiresAtMillis > nowMillis
    }

    // Entries awaiting a local read report creation plus 30 seconds. Other entries report the
    // later of backoff end and live lease end. Example: last attempt 1,000,000 with 2 attempts
    // gives 1,030,000; a lease until 1,200,000 gives 1,200,000.
    private fun nextAttemptAtMillis(
        entry: PendingFastReceiptRetry,
        nowMillis: Long,
    ): Long {
        if (entry.awaitingLocalRead) {
            return entry.createdAtMillis + unsentClaimLeaseMillis
        }
        val backoffAt = entry.lastAttemptAtMillis + retryDelayMillis(entry.attempts)
        val claimExpiresAt = if (hasActiveAttemptLease(entry, nowMillis)) {
            entry.attemptLeaseExpiresAtMillis
        } else {
            0L
        }
        return maxOf(backoffAt, claimExpiresAt)
    }

    // Clears claim, lease and transport but keeps attempts and last attempt time, so the ambiguous
    // send still counts toward backoff and the 32-attempt limit.
    private fun PendingFastReceiptRetry.retryableAfterTransportAmbiguity(): PendingFastReceiptRetry {
        return copy(
            attemptClaimId = null,
            attemptClaimedAtMillis = 0L,
            attemptLeaseExpiresAtMillis = 0L,
            transportStartedAtMillis = null,
        )
    }

    // Any malformed or inconsistent stored entry quarantines the whole queue.
    internal fun loadLocked(): List<PendingFastReceiptRetry> {
        // Sanitizing uses the wall clock, independent of any caller's nowMillis.
        val nowMillis = System.currentTimeMillis()
        // A missing key reads as an empty array. A read that throws or yields null quarantines the
        // store.
        val raw = runCatching {
            prefs.getString(KEY_ENTRIES, "[]")
        }.getOrNull()
            ?: return quarantineCorruptPendingQueueLocked(nowMillis)
        // Rejects oversized data before parsing it.
        if (raw.length > MAX_QUEUE_ENCODED_CHARS) {
            return quarantineCorruptPendingQueueLocked(nowMillis)
        }
        val array = runCatching { JSONArray(raw) }.getOrNull()
            ?: return quarantineCorruptPendingQueueLocked(nowMillis)
        // A stored array longer than the 256-entry cap can only come from bad data.
        if (array.length() > MAX_PENDING_ENTRIES) {
            return quarantineCorruptPendingQueueLocked(nowMillis)
        }
        val entries = mutableListOf<PendingFastReceiptRetry>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
                ?: return quarantineCorruptPendingQueueLocked(nowMillis)
            // Rebuilds a wake request from the stored fields, filling positions that are not
            // persisted with the fixed values shown. The entry then passes through the same
            // fromRequest validation as a new request.
            val request = FastPushWakeRequest(
                "alnemex_fast_receipt_v1",
                item.optString("fast_message_id"),
                item.optString("from_wallet"),
                item.optString("to_wallet"),
                item.optString("route_alias"),
                "receipt",
                "receipt",
                item.optString("receipt_state"),
                item.optLong("created_at_millis"),
                item.optLong("expires_at_millis"),
                "",
                null,
            )
            // A constructor that throws on the stored owner fields quarantines rather than skips
            // the entry.
            val ownerAuthority = runCatching {
                FastReceiptOwnerAuthority(
                    walletAddress = item.optString("owner_wallet"),
                    walletBindingHash = item.optString("owner_wallet_binding_hash"),
                    walletRevision = item.optLong("owner_wallet_revision"),
                )
            }.getOrNull() ?: return quarantineCorruptPendingQueueLocked(nowMillis)
            // A blank claim id reads as no claim.
            val longAttemptClaim = item.optString("attempt_claim_id").takeIf { it.isNotBlank() }
            // Attempt data is checked against the 32-attempt limit and the five-minute transport
            // lease. A missing or zero transport time reads as not started.
            val sanitized = sanitizePersistedAttemptMetadata(
                createdAtMillis = item.optLong("created_at_millis"),
                lastAttemptAtMillis = item.optLong("last_attempt_at_millis"),
                attempts = item.optInt("attempts"),
                attemptClaimId = longAttemptClaim,
                attemptClaimedAtMillis = item.optLong("attempt_claimed_at_millis", 0L),
                attemptLeaseExpiresAtMillis = item.optLong("attempt_lease_expires_at_millis", 0L),
                transportStartedAtMillis = item.optLong("transport_started_at_millis")
                    .takeIf { it > 0L },
                maxAttempts = MAX_ATTEMPTS,
                maximumClaimLeaseMillis = transportLeaseMillis,
                nowMillis = nowMillis,
            )
            // An expiry more than eight days ahead (seven-day age plus one day) counts as corrupt.
            val maximumExpiry = AlneMexDurableSuppressionLedger.saturatedDeadline(
                nowMillis = nowMillis,
                horizonMillis = MAX_AGE_MS + 24 * 60 * 60 * 1000L,
            )
            // Expiry must fall after creation and within that bound.
            val validWindow = request.expiresAtMillis > sanitized.createdAtMillis &&
                request.expiresAtMillis <= maximumExpiry
            val awaitingLocalRead = item.optBoolean("awaiting_local_read", false)
            // Claims are only made on entries not awaiting a local read, so a stored entry with
            // both set is inconsistent and quarantines.
            if (
                sanitized.wasCorrupt ||
                !validWindow ||
                (awaitingLocalRead && sanitized.attemptClaimId != null)
            ) {
                return quarantineCorruptPendingQueueLocked(nowMillis)
            }
            val candidate = PendingFastReceiptRetry.fromRequest(request, ownerAuthority)
                ?: return quarantineCorruptPendingQueueLocked(nowMillis)
            val entry = candidate.copy(
                createdAtMillis = sanitized.createdAtMillis,
                lastAttemptAtMillis = sanitized.lastAttemptAtMillis,
                attempts = sanitized.attempts,
                awaitingLocalRead = awaitingLocalRead,
                attemptClaimId = sanitized.attemptClaimId,
                attemptClaimedAtMillis = sanitized.attemptClaimedAtMillis,
                attemptLeaseExpiresAtMillis = sanitized.attemptLeaseExpiresAtMillis,
                transportStartedAtMillis = sanitized.transportStartedAtMillis,
            )
            // Keys must be unique. Staging replaces by key, so a repeat means the data is corrupt.
            if (entries.any { current -> current.key == entry.key }) {
                return quarantineCorruptPendingQueueLocked(nowMillis)
            }
            entries.add(entry)
        }
        return entries
    }

    // Clears queue and ledger together and sets a quarantine deadline derived from the seven-day
    // age, all in one commit.
    private fun quarantineCorruptPendingQueueLocked(
        nowMillis: Long,
    ): List<PendingFastReceiptRetry> {
        val committed = prefs.edit()
            .putString(KEY_ENTRIES, "[]")
            .putString(KEY_SUPPRESSION_LEDGER, "[]")
            .putLong(
                KEY_SUPPRESSION_QUARANTINE_UNTIL,
                AlneMexDurableSuppressionLedger.saturatedDeadline(nowMillis, MAX_AGE_MS),
            )
            .commit()
        // Throws IllegalStateException when the wipe cannot be written, instead of reporting an
        // empty queue over bad data.
        check(committed) { "Corrupt Fast receipt queue quarantine could not be persisted" }
        return emptyList()
    }

    // Writes only the entry array and leaves the ledger and quarantine keys as they are. Under
    // org.json, putting a null claim id or transport time drops the key, and loadLocked reads that
    // back as none.
    internal fun saveLocked(entries: List<PendingFastReceiptRetry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("owner_wallet", entry.ownerWallet)
                    .put("owner_wallet_binding_hash", entry.ownerWalletBindingHash)
                    .put("owner_wallet_revision", entry.ownerWalletRevision)
                    .put("fast_message_id", entry.fastMessageId)
                    .put("from_wallet", entry.fromWallet)
                    .put("to_wallet", entry.toWallet)
                    .put("route_alias", entry.routeAlias)
                    .put("receipt_state", entry.receiptState)
                    .put("created_at_millis", entry.createdAtMillis)
                    .put("expires_at_millis", entry.expiresAtMillis)
                    .put("last_attempt_at_millis", entry.lastAttemptAtMillis)
                    .put("attempts", entry.attempts)
                    .put("awaiting_local_read", entry.awaitingLocalRead)
                    .put("attempt_claim_id", entry.attemptClaimId)
                    .put("attempt_claimed_at_millis", entry.attemptClaimedAtMillis)
                    .put("attempt_lease_expires_at_millis", entry.attemptLeaseExpiresAtMillis)
                    .put("transport_started_at_millis", entry.transportStartedAtMillis),
            )
        }
        val committed = prefs.edit()
            .putString(KEY_ENTRIES, array.toString())
            .commit()
        check(committed) { "Fast receipt retry queue could not be persisted" }
    }

    // Must run under lock. It reloads the stored entry and refuses while quarantined or
    // suppressed. It also refuses when the entry is not retained, is still in backoff, or differs
    // from the caller's copy in owner, attempts, last attempt, claim, lease or transport.
    internal fun claimLocked(
        entry: PendingFastReceiptRetry,
        nowMillis: Long,
    ): FastReceiptRetryAttemptClaim? {
        val entries = loadLocked()
        val index = entries.indexOfFirst { current -> current.key == entry.key }
        if (index < 0) return null
        val current = entries[index]
        val state = loadSuppressionStateLocked(nowMillis)
        if (
            state.isQuarantined(nowMillis) ||
            AlneMexDurableSuppressionLedger.suppresses(
                records = state.records,
                groupHash = suppressionGroupHash(current),
                minimumRank = 0,
                nowMillis = nowMillis,
            )
        ) {
            return null
        }
        // The stored entry must still be exactly the one the caller saw.
        if (!isRetained(current, nowMillis) ||
            nowMillis - current.lastAttemptAtMillis < retryDelayMillis(current.attempts) ||
            current.ownerAuthority != entry.ownerAuthority ||
            current.attempts != entry.attempts ||
            current.lastAttemptAtMillis != entry.lastAttemptAtMillis ||
            current.attemptClaimId != entry.attemptClaimId ||
            current.attemptLeaseExpiresAtMillis != entry.attemptLeaseExpiresAtMillis ||
            current.transportStartedAtMillis != entry.transportStartedAtMillis ||
            current.transportStartedAtMillis != null ||
            hasActiveAttemptLease(current, nowMillis)
        ) {
            // Null tells the caller another claim or change won, or the entry is not due yet.
            return null
        }
        // Example: attempts 0 at now 5,000 gives attempts 1, last attempt 5,000 and a new random
        // claim id leased until 35,000. After that lease, the claim no longer blocks others.
        val updated = current.copy(
            lastAttemptAtMillis = nowMillis,
            attempts = current.attempts + 1,
            attemptClaimId = UUID.randomUUID().toString(),
            attemptClaimedAtMillis = nowMillis,
            attemptLeaseExpiresAtMillis = nowMillis + unsentClaimLeaseMillis,
            transportStartedAtMillis = null,
        )
        val replacement = entries.toMutableList()
        replacement[index] = updated
        saveLocked(replacement)
        // previous is what restoreUnsentAttempt writes back.
        return FastReceiptRetryAttemptClaim(previous = current, attempted = updated)
    }

    // Lease and transport fields are not compared, so a claim still matches after
    // markTransportStarted extends the lease.
    private fun PendingFastReceiptRetry.matchesAttemptClaim(
        claim: FastReceiptRetryAttemptClaim,
    ): Boolean {
        return key == claim.attempted.key &&
            ownerAuthority == claim.attempted.ownerAuthority &&
            attemptClaimId == claim.attempted.attemptClaimId &&
            attempts == claim.attempted.attempts &&
            lastAttemptAtMillis == claim.attempted.lastAttemptAtMillis
    }

    // One group per receipt key, so suppression is exact to the receipt.
    private fun suppressionGroupHash(pending: PendingFastReceiptRetry): String {
        return Hashing.sha256Hex("fast-receipt:${pending.key}")
    }

    // NUL separators keep fields from running together. Address "ab" with binding "c" hashes
    // differently from address "a" with binding "bc".
    private fun suppressionScopeHash(pending: PendingFastReceiptRetry): String {
        return Hashing.sha256Hex(
            "fast-receipt-owner:${pending.ownerAuthority.walletAddress}\u0000" +
                "${pending.ownerAuthority.walletBindingHash}\u0000" +
                pending.ownerAuthority.walletRevision.toString(),
        )
    }

    // Every record uses rank 0, and every check passes minimumRank 0, so any live record
    // suppresses.
    private fun suppressionRecord(
        pending: PendingFastReceiptRetry,
        untilMillis: Long,
    ): AlneMexDurableSuppressionRecord {
        return AlneMexDurableSuppressionRecord(
            scopeHash = suppressionScopeHash(pending),
            groupHash = suppressionGroupHash(pending),
            rank = 0,
            untilMillis = untilMillis,
        )
    }

    // Adds the receipt's suppression record to the current ledger for the horizon. Callers commit
    // the result.
    private fun acceptedSuppressionStateLocked(
        entry: PendingFastReceiptRetry,
        nowMillis: Long,
    ): AlneMexDurableSuppressionState {
        val state = loadSuppressionStateLocked(nowMillis)
        return state.copy(
            records = AlneMexDurableSuppressionLedger.upsert(
                records = state.records,
                record = suppressionRecord(
                    pending = entry,
                    untilMillis = AlneMexDurableSuppressionLedger.saturatedDeadline(
                        nowMillis = nowMillis,
                        horizonMillis = suppressionHorizonMillis,
                    ),
                ),
            ),
        )
    }

    // Loads the ledger through loadFailClosed with the seven-day quarantine horizon and the
    // 8,192-record cap. Its isQuarantined result is what each read path checks first.
    private fun loadSuppressionStateLocked(
        nowMillis: Long,
    ): AlneMexDurableSuppressionState {
        return AlneMexDurableSuppressionLedger.loadFailClosed(
            prefs = prefs,
            storageKey = KEY_SUPPRESSION_LEDGER,
            quarantineKey = KEY_SUPPRESSION_QUARANTINE_UNTIL,
            nowMillis = nowMillis,
            quarantineHorizonMillis = suppressionHorizonMillis,
            maxRecords = maxTotalRecords,
        )
    }

    // One editor carries both the entries and the ledger, so the two change in a single commit.
    // check throws IllegalStateException when the commit fails.
    private fun saveStateLocked(
        entries: List<PendingFastReceiptRetry>,
        suppressionState: AlneMexDurableSuppressionState,
    ) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("owner_wallet", entry.ownerWallet)
                    .put("owner_wallet_binding_hash", entry.ownerWalletBindingHash)
                    .put("owner_wallet_revision", entry.ownerWalletRevision)
                    .put("fast_message_id", entry.fastMessageId)
                    .put("from_wallet", entry.fromWallet)
                    .put("to_wallet", entry.toWallet)
                    .put("route_alias", entry.routeAlias)
                    .put("receipt_state", entry.receiptState)
                    .put("created_at_millis", entry.createdAtMillis)
                    .put("expires_at_millis", entry.expiresAtMillis)
                    .put("last_attempt_at_millis", entry.lastAttemptAtMillis)
                    .put("attempts", entry.attempts)
                    .put("awaiting_local_read", entry.awaitingLocalRead)
                    .put("attempt_claim_id", entry.attemptClaimId)
                    .put("attempt_claimed_at_millis", entry.attemptClaimedAtMillis)
                    .put("attempt_lease_expires_at_millis", entry.attemptLeaseExpiresAtMillis)
                    .put("transport_started_at_millis", entry.transportStartedAtMillis),
            )
        }
        val editor = prefs.edit().putString(KEY_ENTRIES, array.toString())
        AlneMexDurableSuppressionLedger.persist(
            editor = editor,
            storageKey = KEY_SUPPRESSION_LEDGER,
            quarantineKey = KEY_SUPPRESSION_QUARANTINE_UNTIL,
            state = suppressionState,
        )
        check(editor.commit()) { "Fast receipt retry state could not be persisted" }
    }

    companion object {
        /**
         * Renaming the file or keys orphans data already stored under them.
         */
        private const val PREFS_NAME = "alnemex_fast_receipt_retry_outbox_v1"
        private const val KEY_ENTRIES = "entries"
        private const val KEY_SUPPRESSION_LEDGER = "suppression_ledger_v1"
        private const val KEY_SUPPRESSION_QUARANTINE_UNTIL = "suppression_quarantine_until_millis"
        /**
         * Queue cap, checked when loading and when staging.
         */
        private const val MAX_PENDING_ENTRIES = 256
        const val maxTotalRecords = 8_192
        const val maxRecordsPerOwnerScope = 4_096
        /**
         * Largest number of entries loadDue and loadAwaitingLocalRead return per call.
         */
        private const val BATCH_LIMIT = 12
        private const val MAX_ATTEMPTS = 32
        /**
         * Seven days, 604,800,000 ms, measured from an entry's first creation.
         */
        private const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
        const val suppressionHorizonMillis = 7 * 24 * 60 * 60 * 1000L
        /**
         * Lease granted by a claim before transport starts; it is also the delay
         * nextAttemptAtMillis reports for entries awaiting a local read.
         */
        const val unsentClaimLeaseMillis = 30_000L
        /**
         * Lease after transport starts, and the cap passed to the sanitizer for stored leases.
         */
        const val transportLeaseMillis = 5 * 60 * 1000L
        private const val MAX_QUEUE_ENCODED_CHARS = 1_048_576
        /**
         * Backoff indexed by the attempts already made: none, 10 s, 30 s, 1, 2, 5, 15 and 60
         * minutes, then six hours.
         */
        private val RETRY_DELAYS_MS = listOf(
            0L,
            10_000L,
            30_000L,
            60_000L,
            2 * 60_000L,
            5 * 60_000L,
            15 * 60_000L,
            60 * 60_000L,
            6 * 60 * 60_000L,
        )

        /**
         * Negative counts use the first delay, and counts past the table reuse the last one.
         * Example: attempts 20 waits six hours.
         */
        internal fun retryDelayMillis(attempts: Int): Long {
            val index = attempts.coerceAtLeast(0)
            return if (index in RETRY_DELAYS_MS.indices) {
                RETRY_DELAYS_MS[index]
            } else {
                RETRY_DELAYS_MS.last()
            }
        }

        /**
         * Companion-level, so every instance in the process serializes on one monitor over the
         * same preferences file.
         */
        internal val lock = Any()
    }
}

private const val awaitingLocalReadReconciliationGraceMillis = 30_000L

/**
 * Allows sending only when the permission gate and outbound policy are open, a connected-contact
 * authority exists for the recipient and owner, its exact owner tag equals the one derived from
 * the owner's wallet, binding hash and revision, and the peer circuit admits the route. Any
 * missing piece denies.
 */
internal suspend fun fastReceiptBaseAdmissionAllowed(
    context: Context,
    pending: PendingFastReceiptRetry,
    nowMillis: Long = System.currentTimeMillis()
): Boolean {
    val appContext = context.applicationContext
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPermissionGate.outboundAllowed || !FastPushOutboundPolicy.allowed) return false
    val authority = directAuxiliaryConnectedContactAuthority(
        appContext,
        pending.toWallet,
        pending.ownerWallet
    ) ?: return false
    val exactTag = directAuxiliaryProbeAckExactOwnerTag(
        ownerAddress = pending.ownerWallet,
        walletBindingHash = pending.ownerWalletBindingHash,
        walletRevision = pending.ownerWalletRevision
    ) ?: return false
    if (authority.exactOwnerTag != exactTag) return false
    return AlneMexPeerPushCircuitStore(appContext)
        .admissionEligible(pending.fromWallet, pending.toWallet, nowMillis)
}

/**
 * Reports revocation when the contact authority or owner tag is missing or mismatched, or when the
 * circuit store has parked the route. The permission gate and outbound policy are not consulted
 * here.
 */
internal suspend fun fastReceiptAuthoritativeAdmissionRevoked(
    context: Context,
    pending: PendingFastReceiptRetry,
    nowMillis: Long = System.currentTimeMillis()
): Boolean {
    val appContext = context.applicationContext
    val authority = directAuxiliaryConnectedContactAuthority(
        appContext,
        pending.toWallet,
        pending.ownerWallet
    ) ?: return true
    val exactTag = directAuxiliaryProbeAckExactOwnerTag(
        ownerAddress = pending.ownerWallet,
        walletBindingHash = pending.ownerWalletBindingHash,
        walletRevision = pending.ownerWalletRevision
    ) ?: return true
    if (authority.exactOwnerTag != exactTag) return true
    return AlneMexPeerPushCircuitStore(appContext)
        .isRouteAuthoritativelyParked(pending.fromWallet, pending.toWallet, nowMillis)
}

/**
 * Runs the block inside DirectChatPeerAuthorityRuntime.withPeerOperation for the given peer
 * address and returns its result.
 */
internal suspend fun <T> withFastReceiptRetryWorkerPeerOperation(
    peerAddress: String,
    block: suspend () -> T
): T = DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress, block)
