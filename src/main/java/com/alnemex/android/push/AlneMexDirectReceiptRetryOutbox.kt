/*
 * Keeps a durable SharedPreferences queue of pending direct receipt sends, in Received and Read
 * states, next to a suppression ledger that records finished or expired receipts, and hands out
 * short leased attempt claims to senders. Staging passes permission, presence policy, contact
 * authority and peer circuit checks. Then, under the shared lock, it sweeps dead rows into the
 * ledger, merges the request with any queued row of the same identity, enforces size bounds and
 * may lease one attempt at once. A claim then moves through markTransportStarted and one of the
 * accept, restore or failure paths, each acting only while the stored row still matches that
 * claim. Due rows, pending flags and next attempt times are read from the same state, and pruning
 * and process-death retirement move dead rows into the ledger. A corrupt queue empties both stores
 * and quarantines the ledger for the suppression horizon; while quarantined, nothing is due,
 * pending or stageable.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.AlneMexReadReceiptState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Runs the full outbound admission check for one pending receipt. The push presence policy must
 * allow the state's feature name, a connected contact authority must exist for the peer and
 * sender, and the peer push circuit must be admission eligible at nowMillis. On success it
 * refreshes and re-checks policy and circuit at the wall clock, so the result is true only when
 * both checks pass twice; any refusal returns false.
 */
internal suspend fun directReceiptAuxiliaryAdmissionAllowed(
    context: Context,
    pending: PendingDirectReceiptRetry,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean {
    val applicationContext = context.applicationContext
    // The when is exhaustive over the receipt states; stageAndClaimOutcome maps the same two
    // feature names separately.
    val featureName = when (pending.state) {
        AlneMexReadReceiptState.Received -> "alnemex_receipt_received_v1"
        AlneMexReadReceiptState.Read -> "alnemex_receipt_read_v1"
    }
    AlneMexPushAvailabilityRuntime.refresh(applicationContext)
    if (!AlneMexPushPresenceOutboundPolicy.allows(featureName)) return false
    // Only whether a contact authority exists matters here; a null result refuses admission.
    directAuxiliaryConnectedContactAuthority(
        applicationContext,
        pending.peerAddress,
        pending.senderWallet,
    ) ?: return false
    if (
        AlneMexPeerPushCircuitStore(applicationContext).admissionEligible(
            pending.senderWallet,
            pending.peerAddress,
            nowMillis,
        )
    ) {
        // Re-check policy and circuit state after the suspending lookup, using the current time.
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        return AlneMexPushPresenceOutboundPolicy.allows(featureName) &&
            AlneMexPeerPushCircuitStore(applicationContext).admissionEligible(
                pending.senderWallet,
                pending.peerAddress,
                System.currentTimeMillis(),
            )
    }
    return false
}

/**
 * Returns true when the contact authority lookup for the row's peer and sender wallet yields null;
 * stageAndClaimOutcome treats that as a refusal.
 */
internal suspend fun directReceiptFinalTransportAuthorityRevoked(
    context: Context,
    pending: PendingDirectReceiptRetry,
): Boolean {
    val applicationContext = context.applicationContext
    val authority = directAuxiliaryConnectedContactAuthority(
        applicationContext,
        pending.peerAddress,
        pending.senderWallet,
    )
    return authority == null
}

/**
 * Trims and lowercases with the US locale, then maps both null and an all-whitespace string to
 * null: " 0xAB " becomes "0xab" and "  " becomes null. The fixed locale keeps lowercasing the same
 * whatever the device language is.
 */
internal fun String?.normalizedReceiptAddress(): String? {
    return this?.trim()?.lowercase(Locale.US).orEmpty().ifEmpty { null }
}

/**
 * Hashes owner wallet, binding hash, revision, peer and target transaction id into one SHA-256 hex
 * key; the last two are trimmed and lowercased first. The receipt state is not part of the input,
 * so Received and Read for the same target share one identity. Fields are joined by NUL, so
 * "ab"+"c" and "a"+"bc" hash different inputs.
 */
internal fun directReceiptIdentityKey(
    ownerAuthority: DirectReceiptOwnerAuthority,
    peerAddress: String,
    targetTxId: String,
): String {
    return Hashing.sha256Hex(
        listOf(
            ownerAuthority.walletAddress,
            ownerAuthority.walletBindingHash,
            ownerAuthority.walletRevision.toString(),
            peerAddress.trim().lowercase(Locale.US),
            targetTxId.trim().lowercase(Locale.US),
        ).joinToString("\u0000"),
    )
}

/**
 * Read outranks Received. The numbers match suppressionRank and back the tie-break in
 * LoadDueStateDescendingComparator.
 */
internal fun directReceiptStatePriority(state: AlneMexReadReceiptState): Int = when (state) {
    AlneMexReadReceiptState.Received -> 1
    AlneMexReadReceiptState.Read -> 2
}

/**
 * Durable SharedPreferences-backed outbox for direct read/received receipt
 * retries, together with the suppression ledger that retires finished rows.
 */
internal class AlneMexDirectReceiptRetryOutbox(
    context: Context,
    private val admissionOverride: (suspend (PendingDirectReceiptRetry) -> Boolean)? = null,
    private val scheduleRetry: (Context, DirectReceiptOwnerAuthority) -> Unit = { retryContext, ownerAuthority ->
        AlneMexDirectReceiptRetryWorker.enqueue(retryContext, ownerAuthority)
    },
) {
    // Application context, so the outbox keeps no Activity or Service context alive.
    private val appContext = context.applicationContext
    // Holds three keys: the JSON queue, the suppression ledger and the ledger's quarantine
    // deadline. Every instance opens the same file by name.
    private val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    // Peer circuit state, asked both whether a row may be staged (admission) and whether it may be
    // sent now (transport).
    private val peerCircuit = AlneMexPeerPushCircuitStore(appContext)

    // Stages a receipt without leasing an attempt and returns the stored row, or null when any
    // check refuses it. When a Received request joins an already queued Read, the returned row is
    // that Read.
    suspend fun stage(
        ownerAuthority: DirectReceiptOwnerAuthority,
        peerAddress: String,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        nowMillis: Long = System.currentTimeMillis(),
    ): PendingDirectReceiptRetry? = stageInternal(
        ownerAuthority,
        peerAddress,
        targetTxId,
        state,
        nowMillis,
        claimImmediateSender = false,
    )?.entry

    /**
     * Joins or creates the canonical outbox record and, when the circuit
     * permits, atomically leases one send attempt in the same critical section.
     */
    internal suspend fun stageAndClaim(
        ownerAuthority: DirectReceiptOwnerAuthority,
        peerAddress: String,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        nowMillis: Long = System.currentTimeMillis(),
    ): DirectReceiptAttemptClaim? = (
        stageAndClaimOutcome(
            ownerAuthority,
            peerAddress,
            targetTxId,
            state,
            nowMillis,
        ) as? DirectReceiptStageOutcome.Ready
        )?.claim

    /**
     * Stages the receipt like [stageAndClaim] and reports whether a claim is
     * ready, the receipt is already durably owned, or staging is unavailable.
     */
    internal suspend fun stageAndClaimOutcome(
        ownerAuthority: DirectReceiptOwnerAuthority,
        peerAddress: String,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        nowMillis: Long = System.currentTimeMillis(),
    ): DirectReceiptStageOutcome {
        // These early checks decide between Unavailable and DurablePendingOrTerminal before
        // anything is written.
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return DirectReceiptStageOutcome.Unavailable
        }
        // Null when the inputs cannot form a row; nothing is staged.
        val candidate = PendingDirectReceiptRetry.create(
            ownerAuthority,
            peerAddress,
            targetTxId,
            state,
            nowMillis,
        ) ?: return DirectReceiptStageOutcome.Unavailable
        // A supplied override replaces the built-in checks: false refuses here, and true skips the
        // policy and revocation block below. stageInternal then asks the override again instead of
        // running directReceiptAuxiliaryAdmissionAllowed.
        if (admissionOverride?.invoke(candidate) == false) {
            return DirectReceiptStageOutcome.Unavailable
        }
        if (admissionOverride == null) {
            val eventType = when (candidate.state) {
                AlneMexReadReceiptState.Received -> "alnemex_receipt_received_v1"
                AlneMexReadReceiptState.Read -> "alnemex_receipt_read_v1"
            }
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPresenceOutboundPolicy.allows(eventType) ||
                directReceiptFinalTransportAuthorityRevoked(appContext, candidate)
            ) {
                return DirectReceiptStageOutcome.Unavailable
            }
        }
        if (!peerCircuit.admissionEligible(
                candidate.senderWallet,
                candidate.peerAddress,
                nowMillis,
            )
        ) {
            // A parked route counts as durably pending; any other closed
            // circuit leaves the receipt unavailable.
            return if (peerCircuit.isRouteAuthoritativelyParked(
                    candidate.senderWallet,
                    candidate.peerAddress,
                    nowMillis,
                )
            ) {
                DirectReceiptStageOutcome.DurablePendingOrTerminal
            } else {
                DirectReceiptStageOutcome.Unavailable
            }
        }
        // This lock covers only reads and is released before stageInternal, which takes it again
        // and repeats these checks. Because state can change in between, a refused staging
        // re-derives its outcome below.
        synchronized(lock) {
            val suppression = loadSuppressionStateLocked(nowMillis)
            // A quarantined ledger proves nothing about delivery.
            if (suppression.isQuarantined(nowMillis)) {
                return DirectReceiptStageOutcome.Unavailable
            }
            if (AlneMexDurableSuppressionLedger.suppresses(
                    suppression.records,
                    suppressionGroupHash(candidate),
                    suppressionRank(candidate),
                    nowMillis,
                )
            ) {
                // An equal or higher live suppression means the receipt is
                // already durably owned.
                return DirectReceiptStageOutcome.DurablePendingOrTerminal
            }
        }
        // Repeats the permission, admission, circuit, quarantine and suppression checks under the
        // lock, then stages the row and may lease a claim.
        val result = stageInternal(
            ownerAuthority,
            peerAddress,
            targetTxId,
            state,
            nowMillis,
            claimImmediateSender = true,
        )
        // The caller now holds the lease for this attempt.
        result?.attemptClaim?.let {
            return DirectReceiptStageOutcome.Ready(it)
        }
        if (result != null) {
            // Staged without an immediate claim; the queued row owns the retry.
            return DirectReceiptStageOutcome.DurablePendingOrTerminal
        }
        // Staging was refused: only a live suppression, an already queued row
        // or a parked route shows that the receipt is still durably owned.
        return synchronized(lock) {
            val suppression = loadSuppressionStateLocked(nowMillis)
            val suppressedByKnownLiveHigherTerminal = AlneMexDurableSuppressionLedger.suppresses(
                suppression.records,
                suppressionGroupHash(candidate),
                suppressionRank(candidate),
                nowMillis,
            )
            when {
                suppressedByKnownLiveHigherTerminal ->
                    DirectReceiptStageOutcome.DurablePendingOrTerminal

                // A row with the candidate's key that is already queued still owns the retry, even
                // though this call could neither stage nor claim it.
                loadLocked().any { it.key == candidate.key } ->
                    DirectReceiptStageOutcome.DurablePendingOrTerminal

                peerCircuit.isRouteAuthoritativelyParked(
                    candidate.senderWallet,
                    candidate.peerAddress,
                    nowMillis,
                ) -> DirectReceiptStageOutcome.DurablePendingOrTerminal

                else -> DirectReceiptStageOutcome.Unavailable
            }
        }
    }

    // Shared staging path, run on the IO dispatcher. It returns null on any refusal. Otherwise it
    // returns the stored entry (or its claimed version), the claim if one was leased, and whether
    // the row is new. Only a new row with no claim on a transport-eligible route schedules a
    // retry.
    private suspend fun stageInternal(
        ownerAuthority: DirectReceiptOwnerAuthority,
        peerAddress: String,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        nowMillis: Long,
        claimImmediateSender: Boolean,
    ): DirectReceiptStageResult? = withContext(Dispatchers.IO) {
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return@withContext null
        }
        val candidate = PendingDirectReceiptRetry.create(
            ownerAuthority,
            peerAddress,
            targetTxId,
            state,
            nowMillis,
        ) ?: return@withContext null
        // A supplied override's answer is used as it is; without one, the full admission check
        // runs, including the contact authority lookup.
        val admitted = admissionOverride?.invoke(candidate)
            ?: directReceiptAuxiliaryAdmissionAllowed(appContext, candidate, nowMillis)
        if (!admitted) {
            return@withContext null
        }
        // The synchronized block cannot suspend, so the checks that follow the suspending
        // admission lookup are repeated here with the lock held; permission or circuit state may
        // have changed meanwhile.
        val staged = synchronized(lock) {
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPermissionGate.outboundAllowed ||
                !peerCircuit.admissionEligible(
                    candidate.senderWallet,
                    candidate.peerAddress,
                    nowMillis,
                )
            ) {
                return@synchronized null
            }
            // The queue is read before the ledger, so a quarantine that loadLocked writes for a
            // corrupt queue is already stored when the ledger state is read and checked next.
            val preSweepEntries = loadLocked()
            val preSweepSuppression = loadSuppressionStateLocked(nowMillis)
            if (preSweepSuppression.isQuarantined(nowMillis)) return@synchronized null
            var persistedSuppression = preSweepSuppression.records
            // Refuses before the sweep when the stored ledger already suppresses this receipt.
            if (AlneMexDurableSuppressionLedger.suppresses(
                    persistedSuppression,
                    suppressionGroupHash(candidate),
                    suppressionRank(candidate),
                    nowMillis,
                )
            ) {
                return@synchronized null
            }
            // The sweep drops rows that are past maxAttempts or maxAgeMillis and have neither a
            // live lease nor a started transport. Each dropped row gets a ledger record lasting
            // maxAgeMillis from nowMillis, saturated. The sweep is stored only when the candidate
            // is saved; every null return below discards it.
            val sweptEntries = preSweepEntries.filter { queued ->
                val retainedLease = isRetained(queued, nowMillis) ||
                    hasActiveAttemptLease(queued, nowMillis) ||
                    queued.transportStartedAtMillis != null
                if (!retainedLease) {
                    persistedSuppression = AlneMexDurableSuppressionLedger.upsert(
                        persistedSuppression,
                        suppressionRecord(
                            queued,
                            AlneMexDurableSuppressionLedger.saturatedDeadline(nowMillis, maxAgeMillis),
                        ),
                    )
                }
                retainedLease
            }
            // Checked again because the sweep can add a record that covers the candidate. Example:
            // a queued Read for the same target that reached 32 attempts is swept into a rank 2
            // record, which then refuses a new Received of rank 1.
            if (AlneMexDurableSuppressionLedger.suppresses(
                    persistedSuppression,
                    suppressionGroupHash(candidate),
                    suppressionRank(candidate),
                    nowMillis,
                )
            ) {
                return@synchronized null
            }
            val entries = sweptEntries
            // Rows for the same owner, peer and target, in either state.
            val currentIdentities = entries.filter { it.identityKey == candidate.identityKey }
            val existingRead = currentIdentities.firstOrNull {
                it.state == AlneMexReadReceiptState.Read
            }
            val newlyEnqueued: Boolean
            val entry: PendingDirectReceiptRetry
            // A row is staged unless the request is Received and a Read is already queued for the
            // same identity.
            if (candidate.state != AlneMexReadReceiptState.Received || existingRead == null) {
                val current = currentIdentities.firstOrNull {
                    it.state == candidate.state
                }
                newlyEnqueued = current == null
                // Re-staging keeps the stored row's creation time, attempt count, backoff anchor,
                // lease and transport mark. Repeated requests therefore neither reset backoff nor
                // break a live claim: a row at 5 attempts stays at 5 and keeps its next due time.
                entry = candidate.copy(
                    createdAtMillis = current?.createdAtMillis ?: candidate.createdAtMillis,
                    lastAttemptAtMillis = current?.lastAttemptAtMillis ?: 0L,
                    attempts = current?.attempts ?: 0,
                    attemptClaimId = current?.attemptClaimId,
                    attemptClaimedAtMillis = current?.attemptClaimedAtMillis ?: 0L,
                    attemptLeaseExpiresAtMillis = current?.attemptLeaseExpiresAtMillis ?: 0L,
                    transportStartedAtMillis = current?.transportStartedAtMillis,
                )
                // A Read supersedes queued rows of its identity, such as a waiting Received, but
                // rows holding a live lease stay so their claim can still settle. A Received
                // replaces only its own key. The merged entry is appended after the filter.
                val nextEntries = if (candidate.state == AlneMexReadReceiptState.Read) {
                    entries.filterNot {
                        it.key == candidate.key ||
                            (
                                it.identityKey == candidate.identityKey &&
                                    !hasActiveAttemptLease(it, nowMillis)
                                )
                    }
                } else {
                    entries.filterNot { it.key == candidate.key }
                } + entry
                // The whole staging is refused when queue or ledger limits would be exceeded; no
                // older row is evicted to make room.
                val boundedEntries = boundedEntriesOrNull(
                    nextEntries,
                    entry.key,
                    nowMillis,
                    persistedSuppression.size,
                    suppressionScopeHash(entry),
                    persistedSuppression.count {
                        it.scopeHash == suppressionScopeHash(entry)
                    },
                ) ?: return@synchronized null
                saveStateLocked(
                    boundedEntries,
                    preSweepSuppression.copy(records = persistedSuppression),
                )
            } else {
                // A queued Read already covers a Received request for the same
                // receipt, so the request joins it without staging a new row.
                newlyEnqueued = false
                entry = existingRead
            }
            // A claim is leased only when one was asked for and the route is transport eligible
            // now. claimLocked re-reads the queue just written and compares the row field by
            // field. In the joined-Read case the claim is taken on the queued Read.
            val claim = if (
                claimImmediateSender &&
                peerCircuit.transportEligible(
                    entry.senderWallet,
                    entry.peerAddress,
                    nowMillis,
                )
            ) {
                claimLocked(entry, nowMillis)
            } else {
                null
            }
            // When a claim was leased, the result carries the post-claim row, so callers see the
            // incremented attempt count.
            DirectReceiptStageResult(
                claim?.attempted ?: entry,
                claim,
                newlyEnqueued,
            )
        }
        // Scheduling runs outside the lock, and only for a brand-new row that was left unclaimed
        // on a route that can transmit; a claimed row is in the caller's hands.
        if (
            staged != null &&
            staged.attemptClaim == null &&
            staged.newlyEnqueued &&
            peerCircuit.transportEligible(
                staged.entry.senderWallet,
                staged.entry.peerAddress,
            )
        ) {
            scheduleRetry(appContext, staged.entry.ownerAuthority)
        }
        staged
    }

    // Returns the queued Read for this identity if there is one, else the queued Received, else
    // null; retention, leases and the ledger are not considered.
    suspend fun dominantPending(entry: PendingDirectReceiptRetry): PendingDirectReceiptRetry? =
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val entries = loadLocked().filter { it.identityKey == entry.identityKey }
                entries.firstOrNull { it.state == AlneMexReadReceiptState.Read }
                    ?: entries.firstOrNull { it.state == AlneMexReadReceiptState.Received }
            }
        }

    // Settles an accepted send. If the stored row still matches the claim, it removes the row, and
    // for a Read also every queued Received of the same identity, and keeps a ledger record of the
    // row's rank for suppressionHorizonMillis. Example: an accepted Read removes the Read and a
    // waiting Received for the same target, and its rank 2 record then refuses both states for
    // seven days. A stale or unknown claim returns false.
    fun completeAccepted(claim: DirectReceiptAttemptClaim, nowMillis: Long = System.currentTimeMillis()): Boolean =
        synchronized(lock) {
            val entries = loadLocked()
            val currentIndex = entries.indexOfFirst { it.key == claim.attempted.key }
            if (currentIndex < 0 || !matchesAttemptClaim(entries[currentIndex], claim)) return@synchronized false
            val nextEntries = entries.filterNot {
                it.key == claim.attempted.key ||
                    (
                        claim.attempted.state == AlneMexReadReceiptState.Read &&
                            it.identityKey == claim.attempted.identityKey &&
                            it.state == AlneMexReadReceiptState.Received
                        )
            }
            // Built from the stored row, not from the claim's copy.
            val nextSuppression = acceptedSuppressionStateLocked(entries[currentIndex], nowMillis)
            // Persist the suppression with the unchanged queue first, so rows are
            // never removed without their suppression record.
            saveStateLocked(entries, nextSuppression)
            saveStateLocked(nextEntries, nextSuppression)
            true
        }

    /**
     * Records the accepted attempt's suppression like [completeAccepted], but
     * keeps every queued row in place.
     */
    internal fun markAcceptedDurably(
        claim: DirectReceiptAttemptClaim,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val currentIndex = entries.indexOfFirst { it.key == claim.attempted.key }
        if (
            currentIndex < 0 ||
            !matchesAttemptClaim(entries[currentIndex], claim)
        ) {
            return@synchronized false
        }
        // The row stays queued but is now suppressed, so loadDue and claimLocked skip it, and the
        // next prune drops it without another ledger write.
        saveStateLocked(entries, acceptedSuppressionStateLocked(entries[currentIndex], nowMillis))
        true
    }

    /**
     * Moves every queued row for one exact owner/peer route into the
     * suppression ledger and returns how many rows were removed.
     */
    fun terminalizePeerRoute(
        ownerAuthority: DirectReceiptOwnerAuthority,
        peerAddress: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Int = synchronized(lock) {
        // A null or blank peer matches nothing and leaves storage untouched.
        val normalizedPeer = peerAddress.normalizedReceiptAddress() ?: return@synchronized 0
        val entries = loadLocked()
        val routeEntries = entries.filter {
            // Compares against the normalized address and the exact owner authority, including
            // binding hash and revision.
            it.ownerAuthority == ownerAuthority && it.peerAddress == normalizedPeer
        }
        if (routeEntries.isEmpty()) return@synchronized 0
        val preSweepSuppression = loadSuppressionStateLocked(nowMillis)
        // Each removed row leaves a record lasting suppressionHorizonMillis, which blocks
        // re-staging that receipt at the same or a lower rank.
        val postSweepSuppression = routeEntries.fold(preSweepSuppression.records) { records, entry ->
            AlneMexDurableSuppressionLedger.upsert(
                records,
                suppressionRecord(
                    entry,
                    AlneMexDurableSuppressionLedger.saturatedDeadline(nowMillis, suppressionHorizonMillis),
                ),
            )
        }
        saveStateLocked(
            entries.filterNot { it in routeEntries },
            preSweepSuppression.copy(records = postSweepSuppression),
        )
        routeEntries.size
    }

    // Returns up to batchLimit rows of one owner that may be claimed now. A row qualifies when the
    // ledger is not quarantined and does not suppress it, and the row is retained, never
    // transport-started, not under a live lease, on a transport-eligible route and past backoff.
    // Backoff example: 3 attempts and lastAttemptAtMillis 100_000 give a 60_000 delay, so the row
    // is due from 160_000. Rows come oldest first, with ties broken by descending key.
    fun loadDue(
        activeAuthority: DirectReceiptOwnerAuthority,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<PendingDirectReceiptRetry> = synchronized(lock) {
        val suppression = loadSuppressionStateLocked(nowMillis)
        if (suppression.isQuarantined(nowMillis)) return@synchronized emptyList()
        loadLocked()
            .filter { it.ownerAuthority == activeAuthority }
            .filterNot {
                AlneMexDurableSuppressionLedger.suppresses(
                    suppression.records,
                    suppressionGroupHash(it),
                    suppressionRank(it),
                    nowMillis,
                )
            }
            .filter { isRetained(it, nowMillis) }
            // Once transport may have started, the row is never sent again,
            // even after its lease expires.
            .filter { it.transportStartedAtMillis == null }
            .filter { !hasActiveAttemptLease(it, nowMillis) }
            .filter {
                peerCircuit.transportEligible(it.senderWallet, it.peerAddress, nowMillis)
            }
            .filter { nowMillis - it.lastAttemptAtMillis >= retryDelayMillis(it.attempts) }
            .sortedWith(
                compareBy<PendingDirectReceiptRetry> { it.createdAtMillis }
                    .thenByDescending { it.key },
            )
            .take(batchLimit)
    }

    // Unlike loadDue, this ignores backoff, leases and transport start, so a row that is still
    // waiting or already in flight counts as pending.
    fun hasPendingForAuthority(
        activeAuthority: DirectReceiptOwnerAuthority,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val suppression = loadSuppressionStateLocked(nowMillis)
        // Under quarantine nothing counts as pending.
        !suppression.isQuarantined(nowMillis) &&
            loadLocked().any { entry ->
                // Only retained, unsuppressed rows whose route may transmit count.
                entry.ownerAuthority == activeAuthority &&
                    isRetained(entry, nowMillis) &&
                    !AlneMexDurableSuppressionLedger.suppresses(
                        suppression.records,
                        suppressionGroupHash(entry),
                        suppressionRank(entry),
                        nowMillis,
                    ) &&
                    peerCircuit.transportEligible(entry.senderWallet, entry.peerAddress, nowMillis)
            }
    }

    /**
     * Like [hasPendingForAuthority], but across all owners.  A false result does
     * not prove that transport did not occur.
     */
    fun hasAnyPending(nowMillis: Long = System.currentTimeMillis()): Boolean =
        synchronized(lock) {
            val suppression = loadSuppressionStateLocked(nowMillis)
            !suppression.isQuarantined(nowMillis) &&
                loadLocked().any { entry ->
                    isRetained(entry, nowMillis) &&
                        !AlneMexDurableSuppressionLedger.suppresses(
                            suppression.records,
                            suppressionGroupHash(entry),
                            suppressionRank(entry),
                            nowMillis,
                        ) &&
                        peerCircuit.transportEligible(
                            entry.senderWallet,
                            entry.peerAddress,
                            nowMillis,
                        )
                }
        }

    // For each eligible row, the earliest claim time is the later of its backoff end and its live
    // lease expiry; the minimum over all rows is returned, or null when there are none. Example:
    // lastAttemptAtMillis 1_000 with 2 attempts gives 31_000, and a live lease until 40_000 pushes
    // that to 40_000. A row that is already due yields a time at or before now.
    fun nextAttemptAtMillisForAuthority(
        activeAuthority: DirectReceiptOwnerAuthority,
        nowMillis: Long = System.currentTimeMillis(),
    ): Long? = synchronized(lock) {
        val suppression = loadSuppressionStateLocked(nowMillis)
        if (suppression.isQuarantined(nowMillis)) return@synchronized null
        loadLocked().asSequence()
            .filter { it.ownerAuthority == activeAuthority && isRetained(it, nowMillis) }
            .filterNot {
                AlneMexDurableSuppressionLedger.suppresses(
                    suppression.records,
                    suppressionGroupHash(it),
                    suppressionRank(it),
                    nowMillis,
                )
            }
            .filter {
                peerCircuit.transportEligible(it.senderWallet, it.peerAddress, nowMillis)
            }
            .map { entry ->
                maxOf(
                    entry.lastAttemptAtMillis + retryDelayMillis(entry.attempts),
                    entry.attemptLeaseExpiresAtMillis.takeIf { hasActiveAttemptLease(entry, nowMillis) } ?: 0L,
                )
            }
            .minOrNull()
    }

    // Leases one attempt for the given row snapshot; returns null when the stored row no longer
    // matches it or cannot be claimed.
    suspend fun markAttempt(
        entry: PendingDirectReceiptRetry,
        nowMillis: Long = System.currentTimeMillis(),
    ): DirectReceiptAttemptClaim? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            claimLocked(entry, nowMillis)
        }
    }

    // Records that transport may have started. The lease is stretched to transportLeaseMillis,
    // loadDue no longer returns the row, and restoreUnsentAttempt and finishUnsentAttemptFailure
    // refuse this claim. A second call for the same claim returns true without moving the
    // timestamps.
    fun markTransportStarted(
        claim: DirectReceiptAttemptClaim,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { it.key == claim.attempted.key }
        if (index < 0 || !matchesAttemptClaim(entries[index], claim)) return@synchronized false
        if (entries[index].transportStartedAtMillis != null) return@synchronized true
        val updated = entries.toMutableList()
        updated[index] = entries[index].copy(
            transportStartedAtMillis = nowMillis,
            attemptLeaseExpiresAtMillis = nowMillis + transportLeaseMillis,
        )
        saveLocked(updated)
        true
    }

    // Undoes a claim whose send never began by copying the pre-claim counters, lease and marks
    // back from claim.previous. Example: a claim that raised attempts from 4 to 5 is restored to 4
    // with the old lastAttemptAtMillis, so backoff does not advance. Refused once transport has
    // started.
    fun restoreUnsentAttempt(claim: DirectReceiptAttemptClaim): Boolean = synchronized(lock) {
        val entries = loadLocked()
        val index = entries.indexOfFirst { it.key == claim.attempted.key }
        if (index < 0 || !matchesAttemptClaim(entries[index], claim) ||
            entries[index].transportStartedAtMillis != null
        ) return@synchronized false
        val updated = entries.toMutableList()
        updated[index] = entries[index].copy(
            lastAttemptAtMillis = claim.previous.lastAttemptAtMillis,
            attempts = claim.previous.attempts,
            attemptClaimId = claim.previous.attemptClaimId,
            attemptClaimedAtMillis = claim.previous.attemptClaimedAtMillis,
            attemptLeaseExpiresAtMillis = claim.previous.attemptLeaseExpiresAtMillis,
            transportStartedAtMillis = claim.previous.transportStartedAtMillis,
        )
        saveLocked(updated)
        true
    }

    /**
     * Releases the lease of an attempt that never started transport while
     * keeping the attempt counted; rows whose transport started stay untouched.
     */
    fun finishUnsentAttemptFailure(claim: DirectReceiptAttemptClaim): Boolean =
        synchronized(lock) {
            val entries = loadLocked()
            val index = entries.indexOfFirst { it.key == claim.attempted.key }
            if (index < 0 ||
                !matchesAttemptClaim(entries[index], claim) ||
                entries[index].transportStartedAtMillis != null
            ) {
                return@synchronized false
            }
            val updated = entries.toMutableList()
            // The attempt count and lastAttemptAtMillis stay as the claim set them: with attempts
            // at 5, the next due time is lastAttemptAtMillis plus 5 minutes.
            updated[index] = entries[index].copy(
                attemptClaimId = null,
                attemptClaimedAtMillis = 0L,
                attemptLeaseExpiresAtMillis = 0L,
                transportStartedAtMillis = null,
            )
            saveLocked(updated)
            true
        }

    // Drops suppressed rows even when they are leased. It also moves rows whose transport started,
    // or that are no longer retained, into the ledger unless a live lease protects them, and
    // returns the number removed. The ledger grows during the pass, so an earlier swept Read can
    // suppress a later Received of the same identity: a queue holding an expired Read followed by
    // a fresh Received prunes 2 rows. Storage is written even when nothing changed.
    fun prune(nowMillis: Long = System.currentTimeMillis()): Int = synchronized(lock) {
        val before = loadLocked()
        val preSweepSuppression = loadSuppressionStateLocked(nowMillis)
        var persistedSuppression = preSweepSuppression.records
        var pruned = 0
        val retained = before.filter {
            val suppressed = AlneMexDurableSuppressionLedger.suppresses(
                persistedSuppression,
                suppressionGroupHash(it),
                suppressionRank(it),
                nowMillis,
            )
            if (suppressed) {
                pruned += 1
                false
            } else if (hasActiveAttemptLease(it, nowMillis)) {
                true
            } else if (it.transportStartedAtMillis != null ||
                !isRetained(it, nowMillis)
            ) {
                pruned += 1
                persistedSuppression = AlneMexDurableSuppressionLedger.upsert(
                    persistedSuppression,
                    suppressionRecord(
                        it,
                        AlneMexDurableSuppressionLedger.saturatedDeadline(nowMillis, maxAgeMillis),
                    ),
                )
                false
            } else {
                true
            }
        }
        saveStateLocked(retained, preSweepSuppression.copy(records = persistedSuppression))
        pruned
    }

    /**
     * Moves every row whose transport had started into the suppression ledger
     * and returns how many rows were retired.
     */
    internal fun retireTransportStartedAfterProcessDeath(
        nowMillis: Long = System.currentTimeMillis(),
    ): Int = synchronized(lock) {
        val entries = loadLocked()
        // Rows are retired whatever their lease state; each one gets a ledger record lasting
        // maxAgeMillis.
        val retired = entries.filter { it.transportStartedAtMillis != null }
        if (retired.isEmpty()) return@synchronized 0
        val preSweepSuppression = loadSuppressionStateLocked(nowMillis)
        var persistedSuppression = preSweepSuppression.records
        retired.forEach { entry ->
            persistedSuppression = AlneMexDurableSuppressionLedger.upsert(
                persistedSuppression,
                suppressionRecord(
                    entry,
                    AlneMexDurableSuppressionLedger.saturatedDeadline(nowMillis, maxAgeMillis),
                ),
            )
        }
        saveStateLocked(
            entries.filterNot { it.transportStartedAtMillis != null },
            preSweepSuppression.copy(records = persistedSuppression),
        )
        retired.size
    }

    // Raw rows of one owner, with no retention, lease or ledger filtering.
    internal fun entriesForAuthority(
        ownerAuthority: DirectReceiptOwnerAuthority,
    ): List<PendingDirectReceiptRetry> = synchronized(lock) {
        loadLocked().filter { it.ownerAuthority == ownerAuthority }
    }

    /** Current queue rows, read under the outbox lock. */
    internal fun snapshot(): List<PendingDirectReceiptRetry> = synchronized(lock) {
        loadLocked()
    }

    // Current ledger records, read through the same fail-closed load that every other path uses.
    internal fun suppressionSnapshot(nowMillis: Long = System.currentTimeMillis()): List<AlneMexDurableSuppressionRecord> = synchronized(lock) {
        loadSuppressionStateLocked(nowMillis).records
    }

    // Returns the queue sorted by creation time, or null if it would break a limit. The limits
    // are: more than maxPendingEntries rows, rows plus ledger records above maxTotalRecords, or
    // rows plus ledger records in the new row's owner scope above maxRecordsPerOwnerScope.
    // Example: 100 rows and 8_100 records make 8_200, which is above 8_192, so the result is null.
    private fun boundedEntriesOrNull(
        entries: List<PendingDirectReceiptRetry>,
        protectedNewKey: String,
        nowMillis: Long,
        totalSuppressionCount: Int,
        protectedScopeHash: String,
        scopeSuppressionCount: Int,
    ): List<PendingDirectReceiptRetry>? {
        val totalExcess = maxOf(
            entries.size - maxPendingEntries,
            (entries.size + totalSuppressionCount) - maxTotalRecords,
        )
        if (totalExcess > 0) return null
        val scopeEntryCount = entries.count {
            suppressionScopeHash(it) == protectedScopeHash
        }
        val scopeExcess = (
            scopeEntryCount + scopeSuppressionCount - maxRecordsPerOwnerScope
            ).coerceAtLeast(0)
        if (scopeExcess > 0) return null
        return entries.sortedBy { it.createdAtMillis }
    }

    // Retained means fewer than maxAttempts attempts and an age of at most maxAgeMillis. A row
    // created at 0 is still retained at exactly 604_800_000 but not 1 ms later.
    private fun isRetained(entry: PendingDirectReceiptRetry, nowMillis: Long): Boolean =
        entry.attempts < maxAttempts && nowMillis - entry.createdAtMillis <= maxAgeMillis

    // A lease is live only with a non-blank claim id and an expiry strictly after nowMillis; an
    // expiry equal to now counts as lapsed.
    private fun hasActiveAttemptLease(
        entry: PendingDirectReceiptRetry,
        nowMillis: Long,
    ): Boolean = !entry.attemptClaimId.isNullOrBlank() && entry.attemptLeaseExpiresAtMillis > nowMillis

    // Parses the queue strictly. Any unreadable value, oversized text, invalid JSON, too many
    // rows, unknown state, bad owner, corrupt attempt metadata, row that cannot be rebuilt, or
    // duplicate key quarantines the whole store and returns an empty list. It uses the wall clock,
    // not the caller's nowMillis.
    private fun loadLocked(): List<PendingDirectReceiptRetry> {
        val currentNowMillis = System.currentTimeMillis()
        // getString throws when the key holds a non-string value, and runCatching sends that case
        // to the quarantine path; a missing key yields an empty array.
        val encoded = runCatching { prefs.getString(queueKey, "[]") }.getOrNull()
        if (encoded == null) return quarantineCorruptPendingQueueLocked(currentNowMillis)
        // Length is checked before parsing; the limit is 524_288 characters.
        if (encoded.length > maxQueueEncodedChars) {
            return quarantineCorruptPendingQueueLocked(currentNowMillis)
        }
        val array = runCatching { JSONArray(encoded) }.getOrNull()
            ?: return quarantineCorruptPendingQueueLocked(currentNowMillis)
        if (array.length() > maxPendingEntries) {
            return quarantineCorruptPendingQueueLocked(currentNowMillis)
        }
        val entries = mutableListOf<PendingDirectReceiptRetry>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
                ?: return quarantineCorruptPendingQueueLocked(currentNowMillis)
            // After trimming and lowercasing, the stored state must equal one of the two wire
            // values.
            val storedState = item.optString("state").trim().lowercase(Locale.US)
            val state = when (storedState) {
                AlneMexReadReceiptState.Received.wireValue -> AlneMexReadReceiptState.Received
                AlneMexReadReceiptState.Read.wireValue -> AlneMexReadReceiptState.Read
                else -> return quarantineCorruptPendingQueueLocked(currentNowMillis)
            }
            val ownerAuthority = runCatching {
                DirectReceiptOwnerAuthority(
                    item.optString("sender_wallet"),
                    item.optString("sender_wallet_binding_hash"),
                    item.optLong("sender_wallet_revision"),
                )
            }.getOrNull() ?: return quarantineCorruptPendingQueueLocked(currentNowMillis)
            // Missing attempt_claim_id and transport_started_at_millis keys read as blank and 0,
            // and both become null. Putting a null value with JSONObject.put removes the key, so
            // these fields round-trip as absent.
            val metadata = sanitizePersistedAttemptMetadata(
                createdAtMillis = item.optLong("created_at_millis"),
                lastAttemptAtMillis = item.optLong("last_attempt_at_millis"),
                attempts = item.optInt("attempts"),
                attemptClaimId = item.optString("attempt_claim_id").takeIf { it.isNotBlank() },
                attemptClaimedAtMillis = item.optLong("attempt_claimed_at_millis", 0L),
                attemptLeaseExpiresAtMillis = item.optLong("attempt_lease_expires_at_millis", 0L),
                transportStartedAtMillis = item.optLong("transport_started_at_millis").takeIf { it > 0L },
                maxAttempts = maxAttempts,
                maximumClaimLeaseMillis = transportLeaseMillis,
                nowMillis = currentNowMillis,
            )
            if (metadata.wasCorrupt) return quarantineCorruptPendingQueueLocked(currentNowMillis)
            // A stored row is rebuilt through the same create used for new requests; if create
            // rejects it, the store is quarantined.
            val entry = PendingDirectReceiptRetry.create(
                ownerAuthority = ownerAuthority,
                peerAddress = item.optString("peer_address"),
                targetTxId = item.optString("target_tx_id"),
                state = state,
                createdAtMillis = metadata.createdAtMillis,
            )?.copy(
                lastAttemptAtMillis = metadata.lastAttemptAtMillis,
                attempts = metadata.attempts,
                attemptClaimId = metadata.attemptClaimId,
                attemptClaimedAtMillis = metadata.attemptClaimedAtMillis,
                attemptLeaseExpiresAtMillis = metadata.attemptLeaseExpiresAtMillis,
                transportStartedAtMillis = metadata.transportStartedAtMillis,
            ) ?: return quarantineCorruptPendingQueueLocked(currentNowMillis)
            // Two rows with one key count as corruption, which keeps keys unique in every loaded
            // queue.
            if (entries.any { it.key == entry.key }) return quarantineCorruptPendingQueueLocked(currentNowMillis)
            entries += entry
        }
        return entries
    }

    // Empties queue and ledger and sets the quarantine deadline to nowMillis plus
    // suppressionHorizonMillis, all in one synchronous commit. A failed commit throws, so no
    // caller continues on the corrupt data. While the quarantine lasts, staging, claiming and
    // pending checks all refuse.
    private fun quarantineCorruptPendingQueueLocked(nowMillis: Long): List<PendingDirectReceiptRetry> {
        val until = AlneMexDurableSuppressionLedger.saturatedDeadline(nowMillis, suppressionHorizonMillis)
        val committed = prefs.edit()
            .putString(queueKey, "[]")
            .putString(suppressionKey, "[]")
            .putLong(suppressionQuarantineKey, until)
            .commit()
        if (!committed) {
            throw IllegalStateException("Corrupt direct receipt queue quarantine could not be persisted")
        }
        return emptyList()
    }

    // Writes only the queue with a synchronous commit and throws on failure; used where rows
    // change but the ledger does not.
    private fun saveLocked(entries: List<PendingDirectReceiptRetry>) {
        val array = JSONArray()
        entries.forEach {
            array.put(
                JSONObject()
                    .put("sender_wallet", it.senderWallet)
                    .put("sender_wallet_binding_hash", it.senderWalletBindingHash)
                    .put("sender_wallet_revision", it.senderWalletRevision)
                    .put("peer_address", it.peerAddress)
                    .put("target_tx_id", it.targetTxId)
                    .put("state", it.state.wireValue)
                    .put("created_at_millis", it.createdAtMillis)
                    .put("last_attempt_at_millis", it.lastAttemptAtMillis)
                    .put("attempts", it.attempts)
                    .put("attempt_claim_id", it.attemptClaimId)
                    .put("attempt_claimed_at_millis", it.attemptClaimedAtMillis)
                    .put("attempt_lease_expires_at_millis", it.attemptLeaseExpiresAtMillis)
                    .put("transport_started_at_millis", it.transportStartedAtMillis),
            )
        }
        if (!prefs.edit().putString(queueKey, array.toString()).commit()) {
            throw IllegalStateException("Direct receipt retry queue could not be persisted")
        }
    }

    // Leases one attempt under the lock. The passed row must still equal the stored one in owner,
    // attempts, lastAttemptAtMillis, claim id, lease expiry and transport mark. Two callers
    // holding the same snapshot therefore cannot both claim it: the first write changes attempts,
    // and the second sees a mismatch.
    private fun claimLocked(
        entry: PendingDirectReceiptRetry,
        nowMillis: Long,
    ): DirectReceiptAttemptClaim? {
        val entries = loadLocked()
        val index = entries.indexOfFirst { it.key == entry.key }
        if (index < 0) return null
        val current = entries[index]
        val suppression = loadSuppressionStateLocked(nowMillis)
        if (
            suppression.isQuarantined(nowMillis) ||
            AlneMexDurableSuppressionLedger.suppresses(
                suppression.records,
                suppressionGroupHash(current),
                suppressionRank(current),
                nowMillis,
            )
        ) {
            return null
        }
        // Also refuses rows that are expired, still inside backoff, already transport-started or
        // under a live lease.
        if (
            !isRetained(current, nowMillis) ||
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
            return null
        }
        // The claim raises attempts, anchors backoff at nowMillis, and sets a fresh random claim
        // id with a lease of unsentClaimLeaseMillis. Example: attempts 2, lastAttemptAtMillis 0
        // and nowMillis 40_000 pass the 30_000 backoff and yield attempts 3 with a lease until
        // 70_000.
        val updated = current.copy(
            lastAttemptAtMillis = nowMillis,
            attempts = current.attempts + 1,
            attemptClaimId = UUID.randomUUID().toString(),
            attemptClaimedAtMillis = nowMillis,
            attemptLeaseExpiresAtMillis = nowMillis + unsentClaimLeaseMillis,
            transportStartedAtMillis = null,
        )
        val mutated = entries.toMutableList()
        mutated[index] = updated
        saveLocked(mutated)
        return DirectReceiptAttemptClaim(previous = current, attempted = updated)
    }

    // A claim stays valid only while the stored row keeps its key, owner, claim id, attempts and
    // lastAttemptAtMillis. A restore, a released lease or a newer claim changes one of these,
    // after which the old claim matches nothing.
    private fun matchesAttemptClaim(
        current: PendingDirectReceiptRetry,
        claim: DirectReceiptAttemptClaim,
    ): Boolean = current.key == claim.attempted.key &&
        current.ownerAuthority == claim.attempted.ownerAuthority &&
        current.attemptClaimId == claim.attempted.attemptClaimId &&
        current.attempts == claim.attempted.attempts &&
        current.lastAttemptAtMillis == claim.attempted.lastAttemptAtMillis

    // One ledger group per receipt identity, with the state left out, so a single record can cover
    // both states; the rank decides which states it blocks.
    private fun suppressionGroupHash(entry: PendingDirectReceiptRetry): String =
        Hashing.sha256Hex("direct-receipt:${entry.identityKey}")

    // One ledger scope per owner authority; it feeds the per-owner record limit in
    // boundedEntriesOrNull.
    private fun suppressionScopeHash(entry: PendingDirectReceiptRetry): String =
        Hashing.sha256Hex(
            buildString {
                append("direct-receipt-owner:")
                append(entry.ownerAuthority.walletAddress)
                append('\u0000')
                append(entry.ownerAuthority.walletBindingHash)
                append('\u0000')
                append(entry.ownerAuthority.walletRevision)
            },
        )

    // Same ordering as directReceiptStatePriority: Received is 1 and Read is 2.
    private fun suppressionRank(entry: PendingDirectReceiptRetry): Int = when (entry.state) {
        AlneMexReadReceiptState.Received -> 1
        AlneMexReadReceiptState.Read -> 2
    }

    private fun suppressionRecord(
        entry: PendingDirectReceiptRetry,
        untilMillis: Long,
    ): AlneMexDurableSuppressionRecord = AlneMexDurableSuppressionRecord(
        scopeHash = suppressionScopeHash(entry),
        groupHash = suppressionGroupHash(entry),
        rank = suppressionRank(entry),
        untilMillis = untilMillis,
    )

    // Ledger state with this row's record upserted for suppressionHorizonMillis; the caller still
    // has to persist it.
    private fun acceptedSuppressionStateLocked(
        entry: PendingDirectReceiptRetry,
        nowMillis: Long,
    ): AlneMexDurableSuppressionState {
        val current = loadSuppressionStateLocked(nowMillis)
        return current.copy(
            records = AlneMexDurableSuppressionLedger.upsert(
                current.records,
                suppressionRecord(
                    entry,
                    AlneMexDurableSuppressionLedger.saturatedDeadline(nowMillis, suppressionHorizonMillis),
                ),
            ),
        )
    }

    // Every ledger read goes through the fail-closed loader with the quarantine key, the
    // suppression horizon and maxTotalRecords.
    private fun loadSuppressionStateLocked(nowMillis: Long): AlneMexDurableSuppressionState =
        AlneMexDurableSuppressionLedger.loadFailClosed(
            prefs = prefs,
            storageKey = suppressionKey,
            quarantineKey = suppressionQuarantineKey,
            nowMillis = nowMillis,
            quarantineHorizonMillis = suppressionHorizonMillis,
            maxRecords = maxTotalRecords,
        )

    // Queue and ledger are written through one editor and one commit, so both change in the same
    // step; a false commit result throws.
    private fun saveStateLocked(
        entries: List<PendingDirectReceiptRetry>,
        suppressionState: AlneMexDurableSuppressionState,
    ) {
        val array = JSONArray()
        entries.forEach {
            array.put(
                JSONObject()
                    .put("sender_wallet", it.senderWallet)
                    .put("sender_wallet_binding_hash", it.senderWalletBindingHash)
                    .put("sender_wallet_revision", it.senderWalletRevision)
                    .put("peer_address", it.peerAddress)
                    .put("target_tx_id", it.targetTxId)
                    .put("state", it.state.wireValue)
                    .put("created_at_millis", it.createdAtMillis)
                    .put("last_attempt_at_millis", it.lastAttemptAtMillis)
                    .put("attempts", it.attempts)
                    .put("attempt_claim_id", it.attemptClaimId)
                    .put("attempt_claimed_at_millis", it.attemptClaimedAtMillis)
                    .put("attempt_lease_expires_at_millis", it.attemptLeaseExpiresAtMillis)
                    .put("transport_started_at_millis", it.transportStartedAtMillis),
            )
        }
        val editor = prefs.edit().putString(queueKey, array.toString())
        AlneMexDurableSuppressionLedger.persist(
            editor = editor,
            storageKey = suppressionKey,
            quarantineKey = suppressionQuarantineKey,
            state = suppressionState,
        )
        if (!editor.commit()) {
            throw IllegalStateException("Direct receipt retry state could not be persisted")
        }
    }

    companion object {
        const val prefsName = "alnemex_direct_receipt_retry_outbox_v1"
        private const val queueKey = "entries"
        /**
         * Rows at 32 attempts stop being retained.
         */
        private const val maxAttempts = 32
        /**
         * A claimed row that has not started transport is leased for 30 seconds.
         */
        const val unsentClaimLeaseMillis = 30_000L
        /**
         * Seven days, or 604_800_000 ms: the retention age, and through suppressionHorizonMillis
         * also the lifetime of accepted and terminal ledger records and of a quarantine.
         */
        private const val maxAgeMillis = 7L * 24L * 60L * 60L * 1000L
        const val suppressionHorizonMillis = maxAgeMillis
        /**
         * Five minutes: the lease after transport starts, and the lease cap passed to metadata
         * sanitizing.
         */
        const val transportLeaseMillis = 5L * 60L * 1000L
        /**
         * At most 12 rows per loadDue call.
         */
        private const val batchLimit = 12
        /**
         * Queue row cap, applied both when staging and when loading.
         */
        private const val maxPendingEntries = 256
        /**
         * Per-owner and overall caps on queue rows plus ledger records; maxTotalRecords also
         * bounds the ledger loader.
         */
        const val maxRecordsPerOwnerScope = 4096
        const val maxTotalRecords = 8192
        /**
         * 512 × 1024 = 524_288 characters of stored queue JSON.
         */
        private const val maxQueueEncodedChars = 512 * 1_024
        private const val suppressionKey = "suppression_ledger_v1"
        private const val suppressionQuarantineKey = "suppression_quarantine_until_millis"
        /**
         * Backoff indexed by the number of attempts already made: 0 attempts wait 0, 1 waits 10 s,
         * 8 waits 6 h, and any higher count stays at 6 h.
         */
        private val retryDelaysMillis = listOf(
            0L,
            10_000L,
            30_000L,
            60_000L,
            2L * 60_000L,
            5L * 60_000L,
            15L * 60_000L,
            60L * 60_000L,
            6L * 60L * 60_000L,
        )
        /**
         * The lock lives in the companion, so every outbox instance in the process serializes on
         * one lock over the one shared preferences file.
         */
        private val lock = Any()

        /**
         * Negative counts use index 0, and counts past the list use the last delay: 20 attempts
         * give 6 h.
         */
        internal fun retryDelayMillis(attempts: Int): Long =
            retryDelaysMillis.getOrElse(attempts.coerceAtLeast(0)) {
                retryDelaysMillis.last()
            }
    }
}
