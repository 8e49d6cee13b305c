/*
 * Keeps a durable queue of outbound push hints for direct chat transactions in private
 * SharedPreferences, stored beside a suppression ledger that blocks a retired txid from being
 * queued again until its deadline. A caller admits an entry and claims it for one attempt, which
 * raises the attempt count and sets a short lease. The caller may then bind the route and mark the
 * transport started, and finally settles the attempt as accepted, released, failed or terminal;
 * each step after the claim acts only if the stored entry still matches that claim. Every call
 * reloads the stored JSON under one process-wide lock, and a malformed queue wipes both the queue
 * and the ledger and records a quarantine deadline. Top-level functions decide whether a broadcast
 * outbox event qualifies, build the pending entry, and recheck eligibility right before sending.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.push.AlneMexDurableSuppressionLedger
import com.alnemex.android.push.AlneMexDurableSuppressionRecord
import com.alnemex.android.push.AlneMexDurableSuppressionState
import com.alnemex.android.push.AlneMexPeerPushCircuitStore
import com.alnemex.android.push.AlneMexPeerPushTransportDeferredException
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.AlneMexPushPresenceOutboundPolicy
import com.alnemex.android.push.directAuxiliaryContactAuthorityAllowed
import com.alnemex.android.push.isAuthoritativeNoActivePushTarget
import com.alnemex.android.push.sanitizePersistedAttemptMetadata
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no queue state in memory: each call reloads from the shared prefs file under the shared
 * lock, so separate instances see and change the same queue.
 */
class DirectContextualPushHintQueue(context: Context) {
    companion object {
        private const val prefsName = "alnemex_direct_contextual_push_hints"
        private const val queueKey = "queue"
        /**
         * Keys for the suppression ledger and its quarantine deadline, kept in the same prefs file
         * as the queue so that one commit can write all three.
         */
        private const val suppressionKey = "suppression_ledger_v1"
        private const val suppressionQuarantineKey = "suppression_quarantine_until_millis"
        /**
         * Two hours (7,200,000 ms). It is both the age limit of a queued entry and the length of
         * every suppression and quarantine deadline set here.
         */
        internal const val suppressionHorizonMillis = 7_200_000L
        /**
         * loadDue returns at most this many entries per call.
         */
        private const val batchLimit = 12
        private const val maxAgeMillis = suppressionHorizonMillis
        /**
         * An entry with this many attempts is neither due nor claimable, and prune removes it.
         */
        private const val maxAttempts = 18
        // Lease held by an entry once its transport has started.
        internal const val transportLeaseMillis = 600_000L
        /**
         * Lease written by claimLocked: 30 seconds for a claimed entry whose transport has not
         * started. After it passes, the entry can be claimed again.
         */
        internal const val unsentClaimLeaseMillis = 30_000L
        /**
         * Backoff indexed by attempt count. An entry with 3 attempts waits 3,000 ms after its last
         * attempt, and counts of 9 or more wait 300,000 ms.
         */
        private val retryDelaysMillis = listOf(
            0L,
            500L,
            1_500L,
            3_000L,
            6_000L,
            12_000L,
            30_000L,
            60_000L,
            120_000L,
            300_000L
        )
        /**
         * A stored queue longer than this is quarantined by loadLocked, and an upsert that would
         * exceed it is refused.
         */
        private const val maxPendingEntries = 256
        /**
         * Cap on queued entries plus suppression records together. It is also passed to the ledger
         * as its record limit.
         */
        internal const val maxTotalRecords = 4096
        /**
         * 4 Mi characters of stored JSON. A longer string is quarantined without being parsed.
         */
        private const val maxQueueEncodedChars = 4 * 1024 * 1024
        // Scope shared by every contextual suppression record.
        private val contextualSuppressionScopeHash = Hashing.sha256Hex("contextual-global")
        /**
         * Lives in the companion, so every instance in the process locks the same monitor. Each
         * private method ending in Locked expects this lock to be held already.
         */
        private val lock = Any()
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * Per-route circuit state, used for admission checks and for transport eligibility in loadDue
     * and nextAttemptAtMillis.
     */
    private val peerCircuit = AlneMexPeerPushCircuitStore(appContext)

    /**
     * Stores the entry without the permission and circuit checks that admit applies. The elvis
     * returns false when upsertLocked refuses (quarantine, suppression, a conflicting duplicate or
     * capacity), and the worker is scheduled only after a successful write.
     */
    internal fun upsert(
        entry: PendingDirectContextualPushHint,
        scheduleDrain: Boolean = true
    ): Boolean {
        val admitted = synchronized(lock) {
            upsertLocked(entry)
        } ?: return false
        if (scheduleDrain) DirectContextualPushHintWorker.enqueue(appContext)
        return admitted != null
    }

    /**
     * Both route addresses are required, so an entry missing either is rejected before anything is
     * written.
     */
    internal fun admit(
        entry: PendingDirectContextualPushHint,
        scheduleDrain: Boolean = true
    ): Boolean {
        val sender = entry.senderAddress ?: return false
        val recipient = entry.wireRecipientAddress ?: return false
        // The availability refresh, permission gate, circuit check and write all run in one locked
        // block, so no other caller of this queue can change it between the decision and the
        // write.
        val admitted = synchronized(lock) {
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPermissionGate.outboundAllowed || !peerCircuit.admissionEligible(sender, recipient)) {
                return@synchronized null
            }
            upsertLocked(entry)
        } ?: return false
        if (scheduleDrain) DirectContextualPushHintWorker.enqueue(appContext)
        return true
    }

    /**
     * Stores the entry and claims it in one locked step. A null result means either that nothing
     * was stored or that the stored entry could not be claimed.
     */
    internal fun upsertAndClaim(
        entry: PendingDirectContextualPushHint,
        nowMillis: Long = System.currentTimeMillis(),
        scheduleDrain: Boolean = true
    ): DirectContextualPushAttemptClaim? {
        val admitted = synchronized(lock) {
            upsertLocked(entry, nowMillis)?.let { committed ->
                committed to claimLocked(committed, nowMillis)
            }
        }
        // The entry was stored but not claimed, for example a replayed txid still in backoff or
        // under another lease. Recovery is scheduled so the entry is still picked up later.
        if (scheduleDrain && admitted != null && admitted.second == null) {
            DirectContextualPushHintWorker.recoverPending(appContext)
        }
        return admitted?.second
    }

    /**
     * Same as upsertAndClaim, but first requires both route addresses, the outbound permission
     * gate and the circuit's admission check at nowMillis, all inside the lock.
     */
    internal fun admitAndClaim(
        entry: PendingDirectContextualPushHint,
        nowMillis: Long = System.currentTimeMillis(),
        scheduleDrain: Boolean = true
    ): DirectContextualPushAttemptClaim? {
        val sender = entry.senderAddress ?: return null
        val recipient = entry.wireRecipientAddress ?: return null
        val admitted = synchronized(lock) {
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            val committed = if (
                AlneMexPushPermissionGate.outboundAllowed &&
                peerCircuit.admissionEligible(sender, recipient, nowMillis)
            ) {
                upsertLocked(entry, nowMillis)
            } else {
                null
            }
            committed?.let { it to claimLocked(it, nowMillis) }
        }
        if (scheduleDrain && admitted != null && admitted.second == null) {
            DirectContextualPushHintWorker.recoverPending(appContext)
        }
        return admitted?.second
    }

    /**
     * Retires the entry held by this claim. In one commit it removes the entry and records a
     * suppression for its txid group that lasts until nowMillis plus two hours, so the same txid
     * cannot be queued again before then. A stale claim (entry gone or reclaimed since) returns
     * false and changes nothing.
     */
    internal fun completeAccepted(
        claim: DirectContextualPushAttemptClaim,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        var completed = false
        synchronized(lock) {
            val existing = loadLocked()
            val index = existing.indexOfFirst { it.txId.equals(claim.attempted.txId, ignoreCase = true) }
            // A return inside the synchronized block leaves the whole function, so completed stays
            // false and no recovery is scheduled.
            if (index < 0 || !matchesAttemptClaim(existing[index], claim)) return false
            val state = loadSuppressionStateLocked(nowMillis)
            val withoutCurrent = AlneMexDurableSuppressionLedger.upsert(
                state.records,
                suppressionRecord(
                    existing[index],
                    AlneMexDurableSuppressionLedger.saturatedDeadline(
                        nowMillis,
                        suppressionHorizonMillis
                    )
                )
            )
            saveStateLocked(
                existing.filterIndexed { current, _ -> current != index },
                state.copy(records = withoutCurrent)
            )
            completed = true
        }
        // Recovery runs outside the lock, and only after a successful commit.
        if (completed) DirectContextualPushHintWorker.recoverPending(appContext)
        return completed
    }

    /**
     * Writes normalized route addresses onto the claimed entry so that route-wide settlement and
     * circuit checks can find it later. Blank addresses, or a sender equal to the recipient, are
     * refused. Only the queue is rewritten; the ledger is not touched.
     */
    internal fun bindTransportRoute(
        claim: DirectContextualPushAttemptClaim,
        senderAddress: String,
        wireRecipientAddress: String
    ): Boolean {
        synchronized(lock) {
            val sender = senderAddress.trim().lowercase(Locale.ROOT)
            if (sender.isEmpty()) return false
            val recipient = wireRecipientAddress.trim().lowercase(Locale.ROOT)
            if (recipient.isEmpty() || sender == recipient) return false
            val existing = loadLocked()
            val index = existing.indexOfFirst { it.txId.equals(claim.attempted.txId, ignoreCase = true) }
            if (index < 0 || !matchesAttemptClaim(existing[index], claim)) return false
            val updated = existing.toMutableList().also {
                it[index] = existing[index].copy(
                    senderAddress = sender,
                    wireRecipientAddress = recipient
                )
            }
            saveLocked(updated)
            return true
        }
    }

    /**
     * Removes every queued entry on exactly this normalized route, whatever its claim or lease,
     * and suppresses each txid group for two hours. It returns the removed entries. An entry with
     * no stored route never matches, and when nothing matches nothing is written.
     */
    internal fun terminalizeTransportRoute(
        senderAddress: String,
        wireRecipientAddress: String,
        nowMillis: Long = System.currentTimeMillis()
    ): List<PendingDirectContextualPushHint> =
        synchronized(lock) {
            val sender = senderAddress.trim().lowercase(Locale.ROOT)
            val recipient = wireRecipientAddress.trim().lowercase(Locale.ROOT)
            val existing = loadLocked()
            val matching = existing.filter {
                it.senderAddress == sender && it.wireRecipientAddress == recipient
            }
            if (matching.isEmpty()) return@synchronized emptyList()
            val state = loadSuppressionStateLocked(nowMillis)
            var records = state.records
            // Each upsert returns a new record list that the next one builds on, so all the
            // matches go into the ledger in a single commit.
            matching.forEach { hint ->
                records = AlneMexDurableSuppressionLedger.upsert(
                    records,
                    suppressionRecord(
                        hint,
                        AlneMexDurableSuppressionLedger.saturatedDeadline(
                            nowMillis,
                            suppressionHorizonMillis
                        )
                    )
                )
            }
            saveStateLocked(
                existing.filterNot {
                    it.senderAddress == sender && it.wireRecipientAddress == recipient
                },
                state.copy(records = records)
            )
            matching
        }

    /**
     * Picks exactly one outcome for a failed send, in this priority order. An authoritative
     * no-target error or a parked route retires every entry on the route. Otherwise a started
     * transport counts as delivered. Otherwise a deferred transport undoes the claim. Any other
     * error keeps the consumed attempt and drops only the lease.
     */
    internal fun settleFailedTransport(
        claim: DirectContextualPushAttemptClaim,
        senderAddress: String,
        wireRecipientAddress: String,
        transportStarted: Boolean,
        error: Throwable
    ) {
        if (isAuthoritativeNoActivePushTarget(error) ||
            peerCircuit.isRouteAuthoritativelyParked(senderAddress, wireRecipientAddress)
        ) {
            terminalizeTransportRoute(senderAddress, wireRecipientAddress)
            DirectContextualPushHintWorker.recoverPending(appContext)
        } else if (transportStarted) {
            // The hint may already have been sent; retire it as accepted.
            completeAccepted(claim)
        } else if (error is AlneMexPeerPushTransportDeferredException) {
            // Nothing was sent; restore the attempt state from before the claim.
            releaseUnsentAttempt(claim)
        } else {
            // The attempt count and last-attempt time stay advanced, so the backoff grows.
            // Clearing the claim lets the entry become due when its backoff ends instead of
            // waiting out the 30-second lease.
            finishUnsentAttemptFailure(claim)
            DirectContextualPushHintWorker.recoverPending(appContext)
        }
    }

    /**
     * Lists the entries ready for a new attempt, in stored order, which upsertLocked keeps sorted
     * by createdAtMillis. Example: an entry with attempts = 4 and lastAttemptAtMillis = 10,000 is
     * due from nowMillis 16,000, as long as it is under two hours old, not started, not under an
     * active lease and its route is transport-eligible.
     */
    internal fun loadDue(nowMillis: Long = System.currentTimeMillis()): List<PendingDirectContextualPushHint> =
        synchronized(lock) {
            loadLocked()
                .filter { nowMillis - it.createdAtMillis <= maxAgeMillis }
                .filter { it.attempts < maxAttempts }
                .filter { it.transportStartedAtMillis == null }
                .filter { !hasActiveAttemptLease(it, nowMillis) }
                .filter { routeTransportEligible(it, nowMillis) }
                .filter { nowMillis - it.lastAttemptAtMillis >= delayForAttempt(it.attempts) }
                .take(batchLimit)
        }

    /**
     * Returns the earliest time any live entry could next be tried, or null if there is none.
     * Unlike loadDue, it does not skip started entries; their ten-minute lease keeps them out
     * until it expires. Example: 2 attempts with the last at 1,000 gives 2,500, and an active
     * lease to 31,000 moves that to 31,000.
     */
    fun nextAttemptAtMillis(nowMillis: Long = System.currentTimeMillis()): Long? =
        synchronized(lock) {
            loadLocked()
                .asSequence()
                .filter { nowMillis - it.createdAtMillis <= maxAgeMillis }
                .filter { it.attempts < maxAttempts }
                .filter { routeTransportEligible(it, nowMillis) }
                .map { hint ->
                    // An active lease pushes the next attempt out to its expiry.
                    val backoffAt = hint.lastAttemptAtMillis + delayForAttempt(hint.attempts)
                    val leaseAt = if (hasActiveAttemptLease(hint, nowMillis)) {
                        hint.attemptLeaseExpiresAtMillis
                    } else {
                        // An expired lease, or one without a claim id, adds nothing.
                        0L
                    }
                    maxOf(backoffAt, leaseAt)
                }
                .minOrNull()
        }

    // Claims the entry for an attempt if it is still due and unchanged.
    internal fun markAttempt(
        entry: PendingDirectContextualPushHint,
        nowMillis: Long = System.currentTimeMillis()
    ): DirectContextualPushAttemptClaim? = synchronized(lock) {
        claimLocked(entry, nowMillis)
    }

    /**
     * Marks the claimed entry as sending and extends its lease to ten minutes. Calling it again
     * for the same claim returns true without moving the timestamps. The claim still matches
     * afterwards, because matchesAttemptClaim does not compare the lease or start fields.
     */
    internal fun markTransportStarted(
        claim: DirectContextualPushAttemptClaim,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        synchronized(lock) {
            val existing = loadLocked()
            val index = existing.indexOfFirst { it.txId.equals(claim.attempted.txId, ignoreCase = true) }
            if (index < 0) return false
            val current = existing[index]
            if (!matchesAttemptClaim(current, claim)) return false
            current.transportStartedAtMillis?.let { return true }
            val updated = existing.toMutableList().also {
                it[index] = current.copy(
                    attemptLeaseExpiresAtMillis = nowMillis + transportLeaseMillis,
                    transportStartedAtMillis = nowMillis
                )
            }
            saveLocked(updated)
            return true
        }
    }

    /**
     * Rolls the entry back to the snapshot taken before the claim, so a deferred attempt neither
     * counts nor adds backoff. It is refused once the transport has started.
     */
    internal fun releaseUnsentAttempt(claim: DirectContextualPushAttemptClaim): Boolean {
        synchronized(lock) {
            val existing = loadLocked()
            val index = existing.indexOfFirst { it.txId.equals(claim.attempted.txId, ignoreCase = true) }
            if (index < 0) return false
            val current = existing[index]
            if (!matchesAttemptClaim(current, claim) || current.transportStartedAtMillis != null) return false
            val restored = existing.toMutableList().also {
                it[index] = current.copy(
                    lastAttemptAtMillis = claim.previous.lastAttemptAtMillis,
                    attempts = claim.previous.attempts,
                    attemptClaimId = claim.previous.attemptClaimId,
                    attemptClaimedAtMillis = claim.previous.attemptClaimedAtMillis,
                    attemptLeaseExpiresAtMillis = claim.previous.attemptLeaseExpiresAtMillis,
                    transportStartedAtMillis = claim.previous.transportStartedAtMillis
                )
            }
            saveLocked(restored)
            return true
        }
    }

    /**
     * Drops the claim id and lease after an unsent failure, keeping the raised attempt count and
     * last-attempt time from the claim. It is refused for a stale claim or once the transport has
     * started.
     */
    internal fun finishUnsentAttemptFailure(claim: DirectContextualPushAttemptClaim): Boolean {
        synchronized(lock) {
            val existing = loadLocked()
            val index = existing.indexOfFirst { it.txId.equals(claim.attempted.txId, ignoreCase = true) }
            if (index < 0) return false
            val current = existing[index]
            if (!matchesAttemptClaim(current, claim) || current.transportStartedAtMillis != null) return false
            val updated = existing.toMutableList().also {
                it[index] = current.copy(
                    attemptClaimId = null,
                    attemptClaimedAtMillis = 0L,
                    attemptLeaseExpiresAtMillis = 0L,
                    transportStartedAtMillis = null
                )
            }
            saveLocked(updated)
            return true
        }
    }

    /**
     * Removes entries that are too old, out of attempts or already started, unless they still hold
     * an active lease, and suppresses each removed txid. Example: an entry with 18 attempts and an
     * expired lease is removed, while a started entry inside its ten-minute lease is kept. Queue
     * and ledger are written even when nothing is removed.
     */
    internal fun prune(nowMillis: Long = System.currentTimeMillis()): List<PendingDirectContextualPushHint> =
        synchronized(lock) {
            val existing = loadLocked()
            val removed = mutableListOf<PendingDirectContextualPushHint>()
            val state = loadSuppressionStateLocked(nowMillis)
            var records = state.records
            val kept = existing.filter { hint ->
                val active = hasActiveAttemptLease(hint, nowMillis)
                val expired = hint.transportStartedAtMillis != null ||
                    nowMillis - hint.createdAtMillis > maxAgeMillis ||
                    hint.attempts >= maxAttempts
                if (active || !expired) return@filter true
                removed += hint
                records = AlneMexDurableSuppressionLedger.upsert(
                    records,
                    suppressionRecord(
                        hint,
                        AlneMexDurableSuppressionLedger.saturatedDeadline(
                            nowMillis,
                            suppressionHorizonMillis
                        )
                    )
                )
                false
            }
            saveStateLocked(kept, state.copy(records = records))
            removed
        }

    // Removes every entry whose transport had started and records a
    // suppression for each of them.
    internal fun retireTransportStartedAfterProcessDeath(
        nowMillis: Long = System.currentTimeMillis()
    ): List<PendingDirectContextualPushHint> =
        synchronized(lock) {
            val existing = loadLocked()
            // Unlike prune, this ignores leases, so an entry is retired even while its ten-minute
            // transport lease is still running.
            val retired = existing.filter { it.transportStartedAtMillis != null }
            if (retired.isEmpty()) return@synchronized emptyList()
            val state = loadSuppressionStateLocked(nowMillis)
            var records = state.records
            retired.forEach { hint ->
                records = AlneMexDurableSuppressionLedger.upsert(
                    records,
                    suppressionRecord(
                        hint,
                        AlneMexDurableSuppressionLedger.saturatedDeadline(
                            nowMillis,
                            suppressionHorizonMillis
                        )
                    )
                )
            }
            saveStateLocked(
                existing.filter { it.transportStartedAtMillis == null },
                state.copy(records = records)
            )
            retired
        }

    /**
     * Removes the entry only if the stored copy equals the one passed in. An entry that was
     * claimed, rebound or started after the caller read it stays in place, and false is returned.
     * The txid is suppressed for two hours in the same commit.
     */
    internal fun retireIneligible(
        entry: PendingDirectContextualPushHint,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        synchronized(lock) {
            val existing = loadLocked()
            val index = existing.indexOfFirst { it.txId.equals(entry.txId, ignoreCase = true) && it == entry }
            if (index < 0) return false
            val state = loadSuppressionStateLocked(nowMillis)
            val records = AlneMexDurableSuppressionLedger.upsert(
                state.records,
                suppressionRecord(
                    existing[index],
                    AlneMexDurableSuppressionLedger.saturatedDeadline(
                        nowMillis,
                        suppressionHorizonMillis
                    )
                )
            )
            saveStateLocked(
                existing.filterIndexed { current, _ -> current != index },
                state.copy(records = records)
            )
            return true
        }
    }

    // Removes the entry still held by this claim and records its suppression
    // in the same commit.
    internal fun retireClaimIneligible(
        claim: DirectContextualPushAttemptClaim,
        nowMillis: Long = System.currentTimeMillis()
    ): PendingDirectContextualPushHint? {
        synchronized(lock) {
            val existing = loadLocked()
            // Matching both the txid and the claim means an old claim cannot retire an entry that
            // has been claimed again since; null is returned then.
            val index = existing.indexOfFirst {
                it.txId.equals(claim.attempted.txId, ignoreCase = true) && matchesAttemptClaim(it, claim)
            }
            if (index < 0) return null
            val hint = existing[index]
            val state = loadSuppressionStateLocked(nowMillis)
            val records = AlneMexDurableSuppressionLedger.upsert(
                state.records,
                suppressionRecord(
                    hint,
                    AlneMexDurableSuppressionLedger.saturatedDeadline(
                        nowMillis,
                        suppressionHorizonMillis
                    )
                )
            )
            saveStateLocked(
                existing.filterIndexed { current, _ -> current != index },
                state.copy(records = records)
            )
            return hint
        }
    }

    /**
     * Reads and strictly checks the stored queue. Any problem sends everything to quarantine and
     * returns an empty list: an unreadable value, oversize text, bad JSON, more than 256 items, an
     * item that is not an object, a malformed field, corrupt attempt metadata or a repeated txid.
     * It uses its own clock rather than the caller's nowMillis.
     */
    private fun loadLocked(): List<PendingDirectContextualPushHint> {
        val nowMillis = System.currentTimeMillis()
        // A missing key gives the default empty array; only a read that throws reaches the
        // quarantine.
        val raw = runCatching { prefs.getString(queueKey, "[]") }.getOrNull()
            ?: return quarantineCorruptPendingQueueLocked(nowMillis)
        val array = if (raw.length > maxQueueEncodedChars) {
            // An oversized stored queue is treated as corrupt.
            return quarantineCorruptPendingQueueLocked(nowMillis)
        } else {
            runCatching { JSONArray(raw) }.getOrNull()
                ?: return quarantineCorruptPendingQueueLocked(nowMillis)
        }
        if (array.length() > maxPendingEntries) {
            return quarantineCorruptPendingQueueLocked(nowMillis)
        }
        val entries = mutableListOf<PendingDirectContextualPushHint>()
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index)
                ?: return quarantineCorruptPendingQueueLocked(nowMillis)
            // The txid is checked after lowercasing, so it must be exactly 64 characters, each 0-9
            // or a-f.
            val txId = obj.optString("tx_id").trim().lowercase(Locale.ROOT)
            val peerAddress = obj.optString("peer_address").trim().lowercase(Locale.ROOT)
            val payload = obj.optString("payload")
            val alias = obj.optString("alias").trim().lowercase(Locale.ROOT)
            // Any event type other than payment, including a missing one, is read as contextual,
            // which then needs a non-blank alias.
            val eventType = obj.optString("event_type")
                .trim()
                .lowercase(Locale.ROOT)
                .let { if (it == "payment") it else "contextual" }
            if (txId.length != 64 || txId.any { it !in '0'..'9' && it !in 'a'..'f' } ||
                peerAddress.isBlank() || payload.isBlank() ||
                (eventType == "contextual" && alias.isBlank())
            ) {
                return quarantineCorruptPendingQueueLocked(nowMillis)
            }
            // Attempt fields are checked against the attempt limit and the ten-minute lease
            // maximum. A result marked corrupt quarantines the whole queue.
            val state = sanitizePersistedAttemptMetadata(
                createdAtMillis = obj.optLong("created_at_millis", nowMillis),
                lastAttemptAtMillis = obj.optLong("last_attempt_at_millis", 0L),
                attempts = obj.optInt("attempts", 0),
                attemptClaimId = obj.optString("attempt_claim_id").takeIf(String::isNotBlank),
                attemptClaimedAtMillis = obj.optLong("attempt_claimed_at_millis", 0L),
                attemptLeaseExpiresAtMillis = obj.optLong("attempt_lease_expires_at_millis", 0L),
                transportStartedAtMillis = obj.optLong("transport_started_at_millis")
                    .takeIf { it > 0L },
                maxAttempts = maxAttempts,
                maximumClaimLeaseMillis = transportLeaseMillis,
                nowMillis = nowMillis
            )
            if (state.wasCorrupt) {
                return quarantineCorruptPendingQueueLocked(nowMillis)
            }
            // Defaults to the UTF-8 length of the payload when missing. A stored value is kept as
            // it is and is checked later by hasValidAuxiliarySemantic.
            val payloadBytes = obj.optInt("payload_bytes", payload.toByteArray(Charsets.UTF_8).size)
            val entry = PendingDirectContextualPushHint(
                txId = txId,
                peerAddress = peerAddress,
                payload = payload,
                alias = alias,
                payloadBytes = payloadBytes,
                payloadKind = obj.optString("payload_kind").trim().takeIf(String::isNotEmpty),
                eventType = eventType,
                amount = obj.optString("amount").trim().takeIf(String::isNotEmpty),
                amountSompi = obj.optString("amount_sompi").trim().takeIf(String::isNotEmpty),
                conversationId = obj.optString("conversation_id").trim().takeIf(String::isNotEmpty),
                messageId = obj.optLong("message_id").takeIf { it > 0L },
                outboxCreatedAtMillis = obj.optLong("outbox_created_at_millis").takeIf { it > 0L },
                outboxPayloadType = obj.optString("outbox_payload_type").trim().takeIf(String::isNotEmpty),
                senderAddress = obj.optString("sender_address")
                    .trim()
                    .lowercase(Locale.ROOT)
                    .takeIf(String::isNotEmpty),
                wireRecipientAddress = obj.optString("wire_recipient_address")
                    .trim()
                    .lowercase(Locale.ROOT)
                    .takeIf(String::isNotEmpty),
                createdAtMillis = state.createdAtMillis,
                lastAttemptAtMillis = state.lastAttemptAtMillis,
                attempts = state.attempts,
                attemptClaimId = state.attemptClaimId,
                attemptClaimedAtMillis = state.attemptClaimedAtMillis,
                attemptLeaseExpiresAtMillis = state.attemptLeaseExpiresAtMillis,
                transportStartedAtMillis = state.transportStartedAtMillis
            )
            // A repeated txid means the stored queue is corrupt.
            if (entries.any { it.txId.equals(entry.txId, ignoreCase = true) }) {
                return quarantineCorruptPendingQueueLocked(nowMillis)
            }
            entries += entry
        }
        return entries
    }

    /**
     * Empties the queue and the suppression ledger and stores a quarantine deadline two hours
     * ahead, all in one synchronous commit. upsertLocked refuses admission while the loaded
     * suppression state reports quarantine. A failed commit throws rather than returning a list
     * that storage does not match.
     */
    private fun quarantineCorruptPendingQueueLocked(nowMillis: Long): List<PendingDirectContextualPushHint> {
        val deadline = AlneMexDurableSuppressionLedger.saturatedDeadline(
            nowMillis,
            suppressionHorizonMillis
        )
        val committed = prefs.edit()
            .putString(queueKey, "[]")
            .putString(suppressionKey, "[]")
            .putLong(suppressionQuarantineKey, deadline)
            .commit()
        if (!committed) {
            throw IllegalStateException("Corrupt direct contextual queue quarantine could not be persisted")
        }
        return emptyList()
    }

    /**
     * Current queue as loadLocked validates it, so reading it can itself set off a quarantine.
     */
    internal fun snapshot(): List<PendingDirectContextualPushHint> =
        synchronized(lock) { loadLocked() }

    /**
     * Suppression records as loaded fail-closed at nowMillis.
     */
    internal fun suppressionSnapshot(
        nowMillis: Long = System.currentTimeMillis()
    ): List<AlneMexDurableSuppressionRecord> =
        synchronized(lock) { loadSuppressionStateLocked(nowMillis).records }

    /**
     * Admits or replays an entry and returns the stored version, or null if refused. It refuses
     * during quarantine, under an unexpired suppression of the txid group, on a same-txid entry
     * with different content, or when the size limits would be exceeded.
     */
    private fun upsertLocked(
        entry: PendingDirectContextualPushHint,
        nowMillis: Long = System.currentTimeMillis()
    ): PendingDirectContextualPushHint? {
        val existing = loadLocked()
        // The queue is loaded first, so any quarantine that loading commits is already in storage
        // when the suppression state is read.
        val state = loadSuppressionStateLocked(nowMillis)
        if (state.isQuarantined(nowMillis)) return null
        val records = state.records
        if (AlneMexDurableSuppressionLedger.suppresses(
                records,
                suppressionGroupHash(entry),
                minimumRank = 0,
                nowMillis = nowMillis
            )
        ) {
            return null
        }
        val duplicate = existing.firstOrNull {
            it.txId.equals(entry.txId, ignoreCase = true)
        }
        // A replay must match on every content field; route addresses may differ only where one
        // side is null.
        if (duplicate != null && !duplicate.isSameAdmissionAs(entry)) return null
        // Stored route addresses take precedence over incoming ones, so a replay does not
        // overwrite a route bound earlier.
        val committed = entry.copy(
            senderAddress = duplicate?.senderAddress ?: entry.senderAddress,
            wireRecipientAddress = duplicate?.wireRecipientAddress ?: entry.wireRecipientAddress,
            // A replayed entry keeps the timing and attempt state already stored.
            createdAtMillis = duplicate?.createdAtMillis ?: entry.createdAtMillis,
            lastAttemptAtMillis = duplicate?.lastAttemptAtMillis ?: entry.lastAttemptAtMillis,
            attempts = duplicate?.attempts ?: entry.attempts,
            attemptClaimId = duplicate?.attemptClaimId ?: entry.attemptClaimId,
            attemptClaimedAtMillis = duplicate?.attemptClaimedAtMillis ?: entry.attemptClaimedAtMillis,
            attemptLeaseExpiresAtMillis = duplicate?.attemptLeaseExpiresAtMillis
                ?: entry.attemptLeaseExpiresAtMillis,
            transportStartedAtMillis = duplicate?.transportStartedAtMillis
                ?: entry.transportStartedAtMillis
        )
        // The old copy is removed before the new one is appended, so a replay does not count twice
        // against the limits.
        val bounded = boundedEntriesOrNull(
            entries = existing
                .filterNot { it.txId.equals(entry.txId, ignoreCase = true) }
                .plus(committed),
            protectedNewTxId = committed.txId,
            nowMillis = nowMillis,
            suppressionCount = records.size
        ) ?: return null
        // The ledger is written back unchanged beside the queue in the same commit.
        saveStateLocked(bounded, state.copy(records = records))
        return committed
    }

    /**
     * Returns the entries sorted by createdAtMillis if both limits hold, otherwise null. Example:
     * 200 entries with 3,900 records give 200 + 3,900 - 4,096 = 4 over, so the upsert is refused.
     * 257 entries fail the 256 pending limit whatever the record count.
     */
    private fun boundedEntriesOrNull(
        entries: List<PendingDirectContextualPushHint>,
        protectedNewTxId: String,
        nowMillis: Long,
        suppressionCount: Int
    ): List<PendingDirectContextualPushHint>? {
        val pendingOverflow = maxOf(0, entries.size - maxPendingEntries)
        val retentionOverflow = maxOf(0, entries.size + suppressionCount - maxTotalRecords)
        val required = maxOf(pendingOverflow, retentionOverflow)
        if (required <= 0) return entries.sortedBy { it.createdAtMillis }
        // Over either limit: the new entry is rejected.
        return null
    }

    /**
     * Claims the stored entry for one attempt only if it is due and its attempt fields still equal
     * the caller's copy. This works as a compare-and-set: two callers holding the same snapshot
     * cannot both win, because the first changes the attempts, the last-attempt time and the claim
     * id. On success the count rises by one and a new random claim id is set with a 30-second
     * lease.
     */
    private fun claimLocked(
        entry: PendingDirectContextualPushHint,
        nowMillis: Long
    ): DirectContextualPushAttemptClaim? {
        val existing = loadLocked()
        val index = existing.indexOfFirst { it.txId.equals(entry.txId, ignoreCase = true) }
        if (index < 0) return null
        val current = existing[index]
        val eligible = nowMillis - current.createdAtMillis <= maxAgeMillis &&
            current.attempts < maxAttempts &&
            nowMillis - current.lastAttemptAtMillis >= delayForAttempt(current.attempts) &&
            current.attempts == entry.attempts &&
            current.lastAttemptAtMillis == entry.lastAttemptAtMillis &&
            current.attemptClaimId == entry.attemptClaimId &&
            current.attemptLeaseExpiresAtMillis == entry.attemptLeaseExpiresAtMillis &&
            current.transportStartedAtMillis == entry.transportStartedAtMillis &&
            // Entries whose transport already started are never claimed again.
            current.transportStartedAtMillis == null &&
            !hasActiveAttemptLease(current, nowMillis)
        if (!eligible) return null

        val updated = current.copy(
            lastAttemptAtMillis = nowMillis,
            attempts = current.attempts + 1,
            attemptClaimId = UUID.randomUUID().toString(),
            attemptClaimedAtMillis = nowMillis,
            attemptLeaseExpiresAtMillis = nowMillis + unsentClaimLeaseMillis,
            transportStartedAtMillis = null
        )
        val next = existing.toMutableList().also { it[index] = updated }
        saveLocked(next)
        // previous is what releaseUnsentAttempt restores; attempted is what matchesAttemptClaim
        // compares against.
        return DirectContextualPushAttemptClaim(previous = current, attempted = updated)
    }

    /**
     * A lease counts only with a non-blank claim id. finishUnsentAttemptFailure clears the id, so
     * its zeroed lease never blocks a new claim.
     */
    private fun hasActiveAttemptLease(hint: PendingDirectContextualPushHint, nowMillis: Long): Boolean =
        !hint.attemptClaimId.isNullOrBlank() && hint.attemptLeaseExpiresAtMillis > nowMillis

    /**
     * An entry with no bound route is not held back by the circuit.
     */
    private fun routeTransportEligible(
        hint: PendingDirectContextualPushHint,
        nowMillis: Long
    ): Boolean {
        val sender = hint.senderAddress ?: return true
        val recipient = hint.wireRecipientAddress ?: return true
        return peerCircuit.transportEligible(sender, recipient, nowMillis)
    }

    /**
     * Content equality for replays. Timing and attempt fields are ignored, so the same event
     * queued twice at different times still matches.
     */
    private fun PendingDirectContextualPushHint.isSameAdmissionAs(
        other: PendingDirectContextualPushHint
    ): Boolean = txId.equals(other.txId, ignoreCase = true) &&
        peerAddress == other.peerAddress &&
        payload == other.payload &&
        alias == other.alias &&
        payloadKind == other.payloadKind &&
        eventType == other.eventType &&
        amount == other.amount &&
        amountSompi == other.amountSompi &&
        conversationId == other.conversationId &&
        messageId == other.messageId &&
        outboxCreatedAtMillis == other.outboxCreatedAtMillis &&
        outboxPayloadType == other.outboxPayloadType &&
        (senderAddress == null || other.senderAddress == null || senderAddress == other.senderAddress) &&
        (
            wireRecipientAddress == null ||
                other.wireRecipientAddress == null ||
                wireRecipientAddress == other.wireRecipientAddress
        )

    /**
     * Each txid gets its own group inside the one shared contextual scope, so a suppression blocks
     * that txid only, not a peer or a route.
     */
    private fun suppressionGroupHash(entry: PendingDirectContextualPushHint): String =
        Hashing.sha256Hex("contextual:${entry.txId}")

    /**
     * Rank 0 matches the order used by upsertLocked's suppression check.
     */
    private fun suppressionRecord(
        entry: PendingDirectContextualPushHint,
        untilMillis: Long
    ): AlneMexDurableSuppressionRecord =
        AlneMexDurableSuppressionRecord(
            scopeHash = contextualSuppressionScopeHash,
            groupHash = suppressionGroupHash(entry),
            rank = 0,
            untilMillis = untilMillis
        )

    /**
     * Loads the ledger fail-closed from the same prefs file, with the quarantine key, the two-hour
     * horizon and a cap of 4,096 records.
     */
    private fun loadSuppressionStateLocked(
        nowMillis: Long
    ): AlneMexDurableSuppressionState =
        AlneMexDurableSuppressionLedger.loadFailClosed(
            prefs = prefs,
            storageKey = suppressionKey,
            quarantineKey = suppressionQuarantineKey,
            nowMillis = nowMillis,
            quarantineHorizonMillis = suppressionHorizonMillis,
            maxRecords = maxTotalRecords
        )

    /**
     * Writes the queue and the ledger through one editor and one synchronous commit, so the two
     * are never stored out of step; a failed commit throws. Use this whenever the ledger changes,
     * because saveLocked writes only the queue.
     */
    private fun saveStateLocked(
        entries: List<PendingDirectContextualPushHint>,
        suppressionState: AlneMexDurableSuppressionState
    ) {
        val array = JSONArray()
        entries.forEach { hint ->
            array.put(
                JSONObject()
                    .put("tx_id", hint.txId)
                    .put("peer_address", hint.peerAddress)
                    .put("payload", hint.payload)
                    .put("alias", hint.alias)
                    .put("payload_bytes", hint.payloadBytes)
                    .put("payload_kind", hint.payloadKind)
                    .put("event_type", hint.eventType)
                    .put("amount", hint.amount)
                    .put("amount_sompi", hint.amountSompi)
                    .put("conversation_id", hint.conversationId)
                    .put("message_id", hint.messageId)
                    .put("outbox_created_at_millis", hint.outboxCreatedAtMillis)
                    .put("outbox_payload_type", hint.outboxPayloadType)
                    .put("sender_address", hint.senderAddress)
                    .put("wire_recipient_address", hint.wireRecipientAddress)
                    .put("created_at_millis", hint.createdAtMillis)
                    .put("last_attempt_at_millis", hint.lastAttemptAtMillis)
                    .put("attempts", hint.attempts)
                    .put("attempt_claim_id", hint.attemptClaimId)
                    .put("attempt_claimed_at_millis", hint.attemptClaimedAtMillis)
                    .put("attempt_lease_expires_at_millis", hint.attemptLeaseExpiresAtMillis)
                    .put("transport_started_at_millis", hint.transportStartedAtMillis)
            )
        }
        val editor = prefs.edit().putString(queueKey, array.toString())
        AlneMexDurableSuppressionLedger.persist(
            editor = editor,
            storageKey = suppressionKey,
            quarantineKey = suppressionQuarantineKey,
            state = suppressionState
        )
        val committed = editor.commit()
        if (!committed) {
            throw IllegalStateException("Direct contextual push hint state could not be persisted")
        }
    }

    /**
     * Writes only the queue, for changes to claim, lease, route or start fields. Its JSON layout
     * must match saveStateLocked, since loadLocked reads what either one writes.
     */
    private fun saveLocked(entries: List<PendingDirectContextualPushHint>) {
        val array = JSONArray()
        entries.forEach { hint ->
            array.put(
                JSONObject()
                    .put("tx_id", hint.txId)
                    .put("peer_address", hint.peerAddress)
                    .put("payload", hint.payload)
                    .put("alias", hint.alias)
                    .put("payload_bytes", hint.payloadBytes)
                    .put("payload_kind", hint.payloadKind)
                    .put("event_type", hint.eventType)
                    .put("amount", hint.amount)
                    .put("amount_sompi", hint.amountSompi)
                    .put("conversation_id", hint.conversationId)
                    .put("message_id", hint.messageId)
                    .put("outbox_created_at_millis", hint.outboxCreatedAtMillis)
                    .put("outbox_payload_type", hint.outboxPayloadType)
                    .put("sender_address", hint.senderAddress)
                    .put("wire_recipient_address", hint.wireRecipientAddress)
                    .put("created_at_millis", hint.createdAtMillis)
                    .put("last_attempt_at_millis", hint.lastAttemptAtMillis)
                    .put("attempts", hint.attempts)
                    .put("attempt_claim_id", hint.attemptClaimId)
                    .put("attempt_claimed_at_millis", hint.attemptClaimedAtMillis)
                    .put("attempt_lease_expires_at_millis", hint.attemptLeaseExpiresAtMillis)
                    .put("transport_started_at_millis", hint.transportStartedAtMillis)
            )
        }
        val committed = prefs.edit()
            .putString(queueKey, array.toString())
            .commit()
        if (!committed) {
            throw IllegalStateException("Direct contextual push hint queue could not be persisted")
        }
    }

    /**
     * A claim stays current while the txid, claim id, attempt count and last-attempt time are
     * unchanged. Lease and start time are not compared, so markTransportStarted keeps the claim
     * valid, while a new claim, a release or an unsent-failure finish makes it stale.
     */
    private fun matchesAttemptClaim(
        hint: PendingDirectContextualPushHint,
        claim: DirectContextualPushAttemptClaim
    ): Boolean = hint.txId.equals(claim.attempted.txId, ignoreCase = true) &&
        hint.attemptClaimId == claim.attempted.attemptClaimId &&
        hint.attempts == claim.attempted.attempts &&
        hint.lastAttemptAtMillis == claim.attempted.lastAttemptAtMillis

    /**
     * A negative count uses the first delay, which is zero.
     */
    private fun delayForAttempt(attempts: Int): Long =
        // Attempt counts past the end of the schedule reuse its last delay.
        retryDelaysMillis[attempts.coerceAtLeast(0).coerceAtMost(retryDelaysMillis.lastIndex)]
}

/**
 * Checks that the payload is well formed for its event type, and that the byte count equals the
 * payload's UTF-8 length. A contextual hint needs the ciph_msg:1:comm: prefix in any case, an
 * alias ending in __kbp1, and an alias accepted by one of the three alias checks. A payment hint
 * needs a blank alias and a payload that parses as a payment. Any other event type fails.
 */
internal fun PendingDirectContextualPushHint.hasValidAuxiliarySemantic(): Boolean {
    val bytes = payload.toByteArray(Charsets.UTF_8)
    if (payloadBytes != bytes.size) return false
    return when (eventType) {
        "contextual" ->
            payload.startsWith("ciph_msg:1:comm:", ignoreCase = true) &&
                alias.endsWith("__kbp1") &&
                (
                    ContextualAliasPolicy.isRouteScopedAlias(alias) ||
                        ContextualAliasPolicy.isLegacyTruncatedRouteAlias(alias) ||
                        ContextualAliasPolicy.isContactRequestInboxAlias(alias)
                )
        "payment" ->
            alias.isBlank() && KasiaPayload.parseTransport(payload).type == KasiaPayloadType.Payment
        else -> false
    }
}

/**
 * Decides whether a broadcast outbox event should produce a push hint and builds the pending
 * entry, returning null at the first failed check. The checks run in this order: event kind,
 * outbound permission, txid format, hint extraction, wallet, address decoding, local authority
 * scope, owner tag, contact connection and deletion, and the peer's authenticated capability. Then
 * come the route lookup and a last recheck of the circuit and the permission.
 */
internal suspend fun resolveDirectContextualPushAdmission(
    context: Context,
    event: ChatOutboxBroadcastMessageEvent,
    walletRepository: WalletRepository,
    identityOutboxRouteStore: DirectChatIdentityOutboxRouteStore,
    messageRepository: MessageRepository,
    contactRepository: ContactRepository
): DirectContextualPushAdmission? {
    // Only these three event kinds qualify.
    if (
        event.event != "message_submitted" &&
        event.event != "message_sent" &&
        event.event != "message_sent_pending_indexer"
    ) {
        return null
    }
    val appContext = context.applicationContext
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPermissionGate.outboundAllowed) return null
    val txId = event.txId?.trim()?.lowercase() ?: return null
    // Transaction ids must be 64 lowercase hex characters.
    if (txId.length != 64 || !txId.all { char -> char in '0'..'9' || char in 'a'..'f' }) return null
    val hint = directContextualPushHintOrNull(event.message, event.localPayloadType) ?: return null
    val wallet = walletRepository.loadStoredWallet() ?: return null
    val canonicalPeer = event.message.peerAddress.trim().lowercase()
    val canonicalLocal = wallet.address.trim().lowercase()
    // Both the local wallet address and the peer address must decode.
    if (KaspaAddress.decode(canonicalLocal) == null || KaspaAddress.decode(canonicalPeer) == null) return null
    // A message addressed to one's own wallet gets no hint.
    if (canonicalPeer == wallet.address.trim().lowercase()) return null
    val database = AlneMexDatabaseProvider.get(appContext)
    // Stops if no current local authority scope can be captured. Its address, binding hash and
    // revision then produce the owner tag.
    val scope = DirectChatLocalAuthorityRuntime.controller.captureCurrent(database, wallet.address) ?: return null
    val ownerTag = directAuxiliaryProbeAckExactOwnerTag(
        ownerAddress = scope.walletAddress,
        walletBindingHash = scope.walletBindingHash,
        walletRevision = scope.walletRevision
    ) ?: return null
    val contact = contactRepository.getContact(canonicalPeer) ?: return null
    if (!ContactConnectionEligibilityPolicy.isConnected(contact)) return null
    if (AlneMexLocalTruthPolicy.isContactDeleted(database, canonicalPeer)) return null
    // The capability is looked up against this wallet, this owner tag and the contact's creation
    // time, so all three must match what was recorded.
    if (!ContactChatPreferencesStore(appContext).hasAuthenticatedModernDirectAuxiliaryCapability(
            address = canonicalPeer,
            expectedWalletScope = wallet.address,
            expectedOwnerAuthorityTag = ownerTag,
            expectedContactIncarnationCreatedAtMillis = contact.createdAtMillis
        )
    ) {
        return null
    }
    // Contextual-v1 messages require a persisted sender address; other payload types may fall back
    // to the wallet address.
    val route = try {
        identityOutboxRouteStore.pushRoute(
            outboxId = event.message.id,
            conversationId = event.message.conversationId,
            localPeerAddress = event.message.peerAddress,
            persistedSenderAddress = messageRepository.outboundSenderAddress(
                conversationId = event.message.conversationId,
                createdAtMillis = event.message.createdAtMillis
            ),
            legacySenderAddress = wallet.address,
            requiresPersistedSenderAddress = event.message.payloadType == "kasia/contextual-v1"
        )
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Throwable) {
        return null
    }
    // The route's expected sender is used when present, with the wallet address as the fallback.
    val sender = (route.expectedSenderAddress ?: wallet.address).trim().lowercase()
    val recipient = route.wireRecipientAddress.trim().lowercase()
    if (KaspaAddress.decode(sender) == null || KaspaAddress.decode(recipient) == null || sender == recipient) return null
    if (!AlneMexPeerPushCircuitStore(appContext).admissionEligible(sender, recipient)) return null
    // Availability and permission are read again after the suspending lookups, and the hint is
    // built only if outbound is still allowed.
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPermissionGate.outboundAllowed) return null
    // createdAtMillis reuses the message creation time, not the current clock.
    return DirectContextualPushAdmission(
        pending = PendingDirectContextualPushHint(
            txId = txId,
            peerAddress = event.message.peerAddress,
            payload = hint.payload,
            alias = hint.alias,
            payloadBytes = hint.payloadBytes,
            payloadKind = hint.payloadKind,
            eventType = hint.eventType,
            amount = hint.amount,
            amountSompi = hint.amountSompi,
            conversationId = event.message.conversationId,
            messageId = event.message.id,
            outboxCreatedAtMillis = event.message.createdAtMillis,
            outboxPayloadType = event.message.payloadType,
            senderAddress = sender,
            wireRecipientAddress = recipient,
            createdAtMillis = event.message.createdAtMillis
        ),
        pushRoute = route,
        resolvedSenderAddress = sender,
        walletScopeAddress = wallet.address.trim().lowercase()
    )
}

/**
 * Rechecks the hint semantic, the outbound presence policy, the route addresses,
 * the contact authority and the peer push circuit right before sending.
 */
internal suspend fun directContextualFinalAdmissionAllowed(
    context: Context,
    admission: DirectContextualPushAdmission,
    nowMillis: Long = System.currentTimeMillis()
): Boolean {
    val appContext = context.applicationContext
    val pending = admission.pending
    // A pending hint whose payload or byte count fails hasValidAuxiliarySemantic is rejected
    // before any other check.
    if (!pending.hasValidAuxiliarySemantic()) return false
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPresenceOutboundPolicy.allows(pending.eventType)) return false
    val sender = admission.resolvedSenderAddress.trim().lowercase()
    val recipient = admission.pushRoute.wireRecipientAddress.trim().lowercase()
    if (KaspaAddress.decode(sender) == null || KaspaAddress.decode(recipient) == null || sender == recipient) return false
    // A route stored on the pending entry must agree with the admission's route; a missing one is
    // not compared.
    if (pending.senderAddress?.trim()?.lowercase()?.let { it != sender } == true) return false
    if (pending.wireRecipientAddress?.trim()?.lowercase()?.let { it != recipient } == true) return false
    if (!directAuxiliaryContactAuthorityAllowed(
            appContext,
            pending.peerAddress,
            admission.walletScopeAddress,
            nowMillis
        )
    ) return false
    if (!AlneMexPeerPushCircuitStore(appContext).admissionEligible(sender, recipient, nowMillis)) return false
    // The presence policy is checked a second time after the contact and circuit lookups, and that
    // result is the final answer.
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    return AlneMexPushPresenceOutboundPolicy.allows(pending.eventType)
}

/**
 * Resolves the admission for a broadcast event and queues its pending hint.
 */
internal suspend fun enqueueDirectContextualPushHint(
    context: Context,
    event: ChatOutboxBroadcastMessageEvent
): Boolean {
    val appContext = context.applicationContext
    val database = AlneMexDatabaseProvider.get(appContext)
    val admission = resolveDirectContextualPushAdmission(
        context = appContext,
        event = event,
        walletRepository = WalletRepository(appContext),
        identityOutboxRouteStore = DirectChatIdentityOutboxRouteStore(SyncStateRepository(database)),
        messageRepository = MessageRepository(database),
        contactRepository = ContactRepository(database)
    ) ?: return false
    // admit checks the permission gate and the circuit again under the queue lock, and schedules
    // the worker by default.
    return DirectContextualPushHintQueue(appContext).admit(admission.pending)
}
