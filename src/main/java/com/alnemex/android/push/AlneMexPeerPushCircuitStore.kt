/*
 * Keeps a per-route circuit breaker for peer push transport as one JSON document in private
 * SharedPreferences, with routes and senders keyed by SHA-256 hashes of normalized addresses. A
 * caller gets a permit from tryAcquireTransport, which holds a 30-second lease on the route. It
 * then reports the outcome through markNoActiveTarget (park the route), markTransportSucceeded
 * (clear the route and its sender's quarantine) or releaseTransport. armSingleRecoveryProbe lets
 * exactly one parked route, quarantined sender or global probe through the next claim. Every
 * public method takes the companion-wide lock, reloads state and writes it back with a synchronous
 * commit; unreadable or out-of-range stored state is replaced by a globally quarantined state.
 */
package com.alnemex.android.push

import android.content.Context
import android.content.SharedPreferences
import com.alnemex.android.protocol.Hashing
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Every instance uses the same preferences file and the same companion lock, so separate instances
 * in one process see and serialize the same state.
 */
class AlneMexPeerPushCircuitStore(context: Context) {
    /**
     * Takes the application context, so the store does not keep the passed context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Read-only preview that mirrors the admission order of tryAcquireTransport but skips the
     * capacity check and lease compaction, so true does not guarantee that a claim will succeed.
     */
    fun transportEligible(
        senderAddress: String,
        recipientAddress: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        // Blank, over-long or self-addressed routes are never eligible.
        val identity = routeIdentity(senderAddress, recipientAddress) ?: return false
        val state = loadLocked(nowMillis)
        val route = state.routes.firstOrNull { it.routeHash == identity.routeHash }
        val senderQuarantined = state.quarantinedSenderHashes.contains(identity.senderHash)
        // Order matters: an in-flight lease blocks first, then a parked route is judged only by
        // its own armed probe. For example, a parked route with probeArmed true passes even when
        // its sender is quarantined.
        if (route != null && route.hasActiveLease(nowMillis)) return false
        if (route?.parkedAtMillis != null) return route.probeArmed
        if (senderQuarantined) return state.senderProbeHash == identity.senderHash
        // With global quarantine set, only a globalProbeBudget of 1 (set by
        // armSingleRecoveryProbe) lets a claim through.
        return !state.globalQuarantined || state.globalProbeBudget > 0
    }

    /**
     * Stricter than transportEligible: it ignores probes and leases and is true only when the
     * route is unparked, its sender is unquarantined and there is no global quarantine.
     */
    fun admissionEligible(
        senderAddress: String,
        recipientAddress: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val identity = routeIdentity(senderAddress, recipientAddress) ?: return false
        val state = loadLocked(nowMillis)
        val route = state.routes.firstOrNull { it.routeHash == identity.routeHash }
        route?.parkedAtMillis == null &&
            !state.quarantinedSenderHashes.contains(identity.senderHash) &&
            !state.globalQuarantined
    }

    /**
     * True only when a stored record exists for the route and carries a parkedAtMillis; an invalid
     * identity gives false.
     */
    fun isRouteAuthoritativelyParked(
        senderAddress: String,
        recipientAddress: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val identity = routeIdentity(senderAddress, recipientAddress) ?: return false
        val state = loadLocked(nowMillis)
        state.routes.firstOrNull { it.routeHash == identity.routeHash }?.parkedAtMillis != null
    }

    fun tryAcquireTransport(
        senderAddress: String,
        recipientAddress: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): AlneMexPeerPushTransportPermit? = synchronized(lock) {
        val identity = routeIdentity(senderAddress, recipientAddress) ?: return null
        // Dropping expired healthy leases here is persisted only if the claim goes on to a save;
        // an early return discards it.
        val loadedState = compactExpiredHealthyLeases(loadLocked(nowMillis), nowMillis)
        val existing = loadedState.routes.firstOrNull { it.routeHash == identity.routeHash }
        // At most one in-flight claim per route.
        if (existing != null && existing.hasActiveLease(nowMillis)) return null
        val senderQuarantinedBeforeClaim =
            loadedState.quarantinedSenderHashes.contains(identity.senderHash)
        // Parked routes need an armed probe; otherwise sender and global quarantine gate the claim.
        val admitted =
            if (existing != null && existing.parkedAtMillis != null) {
                existing.probeArmed
            } else if (senderQuarantinedBeforeClaim) {
                loadedState.senderProbeHash == identity.senderHash
            } else {
                !loadedState.globalQuarantined || loadedState.globalProbeBudget > 0
            }
        if (!admitted) return null
        // After compaction, an existing record that passed the lease check is always parked, so
        // existing == null means the claim was admitted by sender or global gating rather than by
        // a route probe.
        val usedSenderProbe =
            existing == null && senderQuarantinedBeforeClaim &&
                loadedState.senderProbeHash == identity.senderHash
        // A global probe is used only when the sender itself is not quarantined; with budget 0
        // such a claim was already refused above.
        val usedGlobalProbe =
            existing == null && !senderQuarantinedBeforeClaim && loadedState.globalQuarantined
        val permit = AlneMexPeerPushTransportPermit(
            routeHash = identity.routeHash,
            claimId = UUID.randomUUID().toString(),
            usedRecoveryProbe = existing?.parkedAtMillis != null || usedSenderProbe || usedGlobalProbe,
            usedGlobalProbe = usedGlobalProbe,
        )
        // The old record is removed so that the rebuilt one replaces it and capacity is counted
        // without it.
        var remainingState = loadedState.copy(
            routes = loadedState.routes
                .filterNot { it.routeHash == identity.routeHash },
        )
        // At 1024 records, all routes of one other sender are evicted and that sender is
        // quarantined. The claiming sender may be chosen only while it is spending its own sender
        // probe.
        if (remainingState.routes.size >= maxRouteRecords) {
            val compacted = compactForeignOwnerForCapacity(
                state = remainingState,
                activeSenderHash = identity.senderHash,
                allowActiveSenderCompaction = usedSenderProbe,
                nowMillis = nowMillis,
            )
            if (compacted == null) {
                // If nothing can be evicted and every stored route belongs to the claiming sender,
                // that sender is quarantined instead, and the claim is still refused.
                if (loadedState.routes.all { it.senderHash == identity.senderHash }) {
                    saveLocked(quarantineSenderForCapacity(loadedState, identity.senderHash))
                }
                return null
            }
            remainingState = compacted
        }

        // parkedAtMillis is carried over, so a probe on a parked route leaves it parked until
        // success removes it; probeArmed is cleared so the probe works once.
        val nextState =
            remainingState.copy(
                routes = remainingState.routes +
                    AlneMexPeerPushCircuitRoute(
                        routeHash = identity.routeHash,
                        senderHash = identity.senderHash,
                        recipientHash = identity.recipientHash,
                        parkedAtMillis = existing?.parkedAtMillis,
                        inFlightClaimId = permit.claimId,
                        leaseExpiresAtMillis = saturatedDeadline(nowMillis, transportLeaseMillis),
                        probeArmed = false,
                    ),
                globalProbeBudget = if (usedGlobalProbe) 0 else remainingState.globalProbeBudget,
                senderProbeHash =
                    if (usedSenderProbe) {
                        null
                    } else {
                        remainingState.senderProbeHash
                    },
            )
        saveLocked(nextState)
        permit
    }

    /**
     * Parks the record that matches the permit, clearing its claim, lease and probe. Returns false
     * when no record matches, for example after it was evicted for capacity.
     */
    fun markNoActiveTarget(
        permit: AlneMexPeerPushTransportPermit,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val state = loadLocked(nowMillis)
        val index = state.routes.indexOfFirst { it.matches(permit) }
        if (index < 0) return false
        val current = state.routes[index]
        // A negative clock reading is stored as 0, keeping the timestamp within the range
        // loadLocked accepts.
        val parked = current.copy(
            parkedAtMillis = nowMillis.coerceAtLeast(0L),
            inFlightClaimId = null,
            leaseExpiresAtMillis = 0L,
            probeArmed = false,
        )
        val routes = state.routes.toMutableList().also { it[index] = parked }
        // Any outcome report zeroes the global probe budget, so an armed global probe that was not
        // used is lost.
        saveLocked(state.copy(routes = routes, globalProbeBudget = 0))
        true
    }

    /**
     * Success removes the route record and lifts its sender's quarantine and pending sender probe.
     * Global quarantine is lifted only when this permit spent the global probe.
     */
    fun markTransportSucceeded(
        permit: AlneMexPeerPushTransportPermit,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val state = loadLocked(nowMillis)
        val index = state.routes.indexOfFirst { it.matches(permit) }
        if (index < 0) return false
        val routes = state.routes.filterIndexed { routeIndex, _ -> routeIndex != index }
        val succeededSenderHash = state.routes[index].senderHash
        val quarantined = if (permit.usedGlobalProbe) false else state.globalQuarantined
        val quarantinedSenderHashes = state.quarantinedSenderHashes - succeededSenderHash
        val senderProbeHash =
            state.senderProbeHash.takeUnless { it == succeededSenderHash }
        saveLocked(
            state.copy(
                routes = routes,
                globalQuarantined = quarantined,
                globalProbeBudget = 0,
                quarantinedSenderHashes = quarantinedSenderHashes,
                senderProbeHash = senderProbeHash,
            ),
        )
        true
    }

    /**
     * Ends a claim without a verdict. A healthy route's record is dropped, while a parked route
     * keeps its parking with the claim cleared and the probe disarmed, so another probe must be
     * armed before it can be retried.
     */
    fun releaseTransport(
        permit: AlneMexPeerPushTransportPermit,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val state = loadLocked(nowMillis)
        val index = state.routes.indexOfFirst { it.matches(permit) }
        if (index < 0) return false
        val route = state.routes[index]
        val routes =
            if (route.parkedAtMillis == null) {
                state.routes.filterIndexed { routeIndex, _ -> routeIndex != index }
            } else {
                state.routes.toMutableList().also {
                    it[index] = route.copy(
                        inFlightClaimId = null,
                        leaseExpiresAtMillis = 0L,
                        probeArmed = false,
                    )
                }
            }
        saveLocked(state.copy(routes = routes, globalProbeBudget = 0))
        true
    }

    /**
     * Arms one probe in priority order: a parked route of this sender, then this sender's
     * quarantine, then global quarantine. Returns false when none applies.
     */
    fun armSingleRecoveryProbe(
        senderAddress: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(lock) {
        val senderAddressValue = normalizedAddress(senderAddress) ?: return false
        // The prefix must match the one in routeIdentity, or the sender hash would not match
        // stored records.
        val senderHash = Hashing.sha256Hex("peer-push-circuit-sender:$senderAddressValue")
        val state = compactExpiredHealthyLeases(loadLocked(nowMillis), nowMillis)
        val candidates = state.routes
            .filter { it.senderHash == senderHash && it.parkedAtMillis != null }
            .sortedBy { it.routeHash }
        if (candidates.isNotEmpty()) {
            val cursor = state.roundRobinCursorHash
            // The round-robin cursor is the last selected route hash. With candidates sorted h1 <
            // h2 < h3 and cursor h2, h3 is chosen; with cursor h3 nothing is greater, so it wraps
            // to h1.
            val selected = candidates.firstOrNull { cursor == null || it.routeHash > cursor }
                ?: candidates.first()
            // Every other route, including other senders' routes, is disarmed, so at most one
            // route probe is armed at a time.
            val routes = state.routes.map { route ->
                route.copy(probeArmed = route.routeHash == selected.routeHash)
            }
            saveLocked(
                state.copy(
                    routes = routes,
                    globalProbeBudget = 0,
                    roundRobinCursorHash = selected.routeHash,
                    senderProbeHash = null,
                ),
            )
            return true
        }
        // Setting senderProbeHash replaces any other sender's pending probe and clears the global
        // budget, keeping one probe of any kind outstanding.
        if (state.quarantinedSenderHashes.contains(senderHash)) {
            saveLocked(
                state.copy(globalProbeBudget = 0, senderProbeHash = senderHash),
            )
            return true
        }
        if (state.globalQuarantined) {
            saveLocked(
                state.copy(globalProbeBudget = 1, senderProbeHash = null),
            )
            return true
        }
        return false
    }

    /**
     * Even a read may persist a quarantined state if the stored document fails validation.
     */
    internal fun snapshot(nowMillis: Long = System.currentTimeMillis()): AlneMexPeerPushCircuitState =
        synchronized(lock) {
            loadLocked(nowMillis)
        }

    /**
     * A missing key yields the default state. A non-string value, a null string, an oversized
     * string or any failed check or parse error (all Throwables are caught) turns into a global
     * quarantine.
     */
    private fun loadLocked(nowMillis: Long): AlneMexPeerPushCircuitState {
        if (!prefs.contains(stateKey)) return AlneMexPeerPushCircuitState()
        val encoded =
            try {
                prefs.getString(stateKey, null)
            } catch (_: ClassCastException) {
                return quarantineCorruptStateLocked()
            }
                ?: return quarantineCorruptStateLocked()
        // The length cap is checked before parsing, so an oversized document is never handed to
        // the JSON parser.
        if (encoded.length > maxEncodedStateChars) return quarantineCorruptStateLocked()
        return try {
            val json = JSONObject(encoded)
            require(json.has("version"))
            require(json.has("routes"))
            require(json.has("global_quarantined"))
            require(json.has("global_probe_budget"))
            require(json.has("round_robin_cursor_hash"))
            val version = json.getInt("version")
            // Schema versions 1 and 2 can be read; writes always use version 2.
            require(version in minimumReadableSchemaVersion..schemaVersion)
            val array = json.getJSONArray("routes")
            require(array.length() <= maxRouteRecords)
            val routes = buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    require(item.has("parked_at_millis"))
                    require(item.has("in_flight_claim_id"))
                    require(item.has("lease_expires_at_millis"))
                    require(item.has("probe_armed"))
                    val parkedAtMillis =
                        if (item.isNull("parked_at_millis")) {
                            null
                        } else {
                            item.getLong("parked_at_millis")
                        }
                    val inFlightClaimId =
                        if (item.isNull("in_flight_claim_id")) {
                            null
                        } else {
                            item.getString("in_flight_claim_id")
                        }
                    val leaseExpiresAtMillis = item.getLong("lease_expires_at_millis")
                    // A park time must lie between 0 and now plus 24 hours, which allows for clock
                    // skew; saturatedDeadline keeps the upper bound from overflowing.
                    val healthyTimestampIsSemanticallyValid =
                        parkedAtMillis == null ||
                            parkedAtMillis in
                            0L..saturatedDeadline(nowMillis.coerceAtLeast(0L), maximumClockSkewMillis)
                    require(healthyTimestampIsSemanticallyValid)
                    require(inFlightClaimId == null || !inFlightClaimId.isBlank())
                    // A lease can never expire more than 30 seconds ahead of now, since
                    // tryAcquireTransport grants exactly that much; a larger value is rejected.
                    val leaseTimestampIsSemanticallyValid =
                        leaseExpiresAtMillis in
                            0L..saturatedDeadline(nowMillis.coerceAtLeast(0L), transportLeaseMillis)
                    require(leaseTimestampIsSemanticallyValid)
                    add(
                        AlneMexPeerPushCircuitRoute(
                            routeHash = item.getString("route_hash"),
                            senderHash = item.getString("sender_hash"),
                            recipientHash = item.getString("recipient_hash"),
                            parkedAtMillis = parkedAtMillis,
                            inFlightClaimId = inFlightClaimId,
                            leaseExpiresAtMillis = leaseExpiresAtMillis,
                            probeArmed = item.getBoolean("probe_armed"),
                        ),
                    )
                }
            }
            // Duplicate route hashes make the whole document invalid.
            require(routes.distinctBy { it.routeHash }.size == routes.size)
            val roundRobinCursorHash =
                if (json.isNull("round_robin_cursor_hash")) {
                    null
                } else {
                    // The cursor must be exactly 64 lowercase hex characters.
                    json.getString("round_robin_cursor_hash").also(::requireHash)
                }
            val quarantinedSenderHashes =
                if (version >= 2) {
                    require(json.has("quarantined_sender_hashes"))
                    val senderArray = json.getJSONArray("quarantined_sender_hashes")
                    require(senderArray.length() <= maxQuarantinedSenderRecords)
                    buildSet {
                        for (index in 0 until senderArray.length()) {
                            senderArray.getString(index).also {
                                requireHash(it)
                                add(it)
                            }
                        }
                    }.also { require(it.size == senderArray.length()) }
                } else {
                    emptySet()
                }
            val senderProbeHash =
                if (version >= 2 && json.has("sender_probe_hash") && !json.isNull("sender_probe_hash")) {
                    json.getString("sender_probe_hash").also(::requireHash)
                } else {
                    null
                }
            // A pending sender probe must name a sender that is still quarantined.
            require(senderProbeHash == null || senderProbeHash in quarantinedSenderHashes)
            AlneMexPeerPushCircuitState(
                routes = routes,
                globalQuarantined = json.getBoolean("global_quarantined"),
                globalProbeBudget = json.getInt("global_probe_budget").also {
                    // The budget is a single probe flag: only 0 or 1 is valid.
                    require(it in 0..1)
                },
                roundRobinCursorHash = roundRobinCursorHash,
                quarantinedSenderHashes = quarantinedSenderHashes,
                senderProbeHash = senderProbeHash,
            )
        } catch (_: Throwable) {
            return quarantineCorruptStateLocked()
        }
    }

    /**
     * Discards all routes and sender quarantine and saves a bare globally quarantined state.
     * Claims then stay blocked until armSingleRecoveryProbe sets the global budget and that probe
     * succeeds.
     */
    private fun quarantineCorruptStateLocked(): AlneMexPeerPushCircuitState {
        val quarantined = AlneMexPeerPushCircuitState(globalQuarantined = true)
        saveLocked(quarantined)
        return quarantined
    }

    /**
     * Keeps routes with an active lease, strips stale claims from parked routes, and drops healthy
     * routes whose lease has lapsed. It returns the same instance when nothing changed.
     */
    private fun compactExpiredHealthyLeases(
        state: AlneMexPeerPushCircuitState,
        nowMillis: Long,
    ): AlneMexPeerPushCircuitState {
        val routes = state.routes.mapNotNull { route ->
            when {
                route.hasActiveLease(nowMillis) -> route
                route.parkedAtMillis != null ->
                    route.copy(inFlightClaimId = null, leaseExpiresAtMillis = 0L)

                else -> null
            }
        }
        return if (routes == state.routes) state else state.copy(routes = routes)
    }

    /**
     * Picks the sender whose earliest park time is oldest; senders with only healthy routes rank
     * last as Long.MAX_VALUE, and ties go to the smaller sender hash. Example: A parked at 100, B
     * at 50 and C with none gives B. Senders with an active lease are never chosen. Returns null
     * when no sender qualifies or the quarantine list would exceed 2048.
     */
    private fun compactForeignOwnerForCapacity(
        state: AlneMexPeerPushCircuitState,
        activeSenderHash: String,
        allowActiveSenderCompaction: Boolean,
        nowMillis: Long,
    ): AlneMexPeerPushCircuitState? {
        val owner = state.routes
            .groupBy { it.senderHash }
            .filter { (senderHash, routes) ->
                (senderHash != activeSenderHash || allowActiveSenderCompaction) &&
                    routes.none { it.hasActiveLease(nowMillis) }
            }
            .minWithOrNull(
                compareBy(
                    { (_, routes) ->
                        routes.minOfOrNull { it.parkedAtMillis ?: Long.MAX_VALUE } ?: Long.MAX_VALUE
                    },
                    { (senderHash, _) -> senderHash },
                ),
            )
            ?.key ?: return null
        val quarantinedSenderHashes = state.quarantinedSenderHashes + owner
        if (quarantinedSenderHashes.size > maxQuarantinedSenderRecords) return null
        // Every route of the evicted sender goes, and any pending probe for it is cleared, since
        // the sender is now quarantined.
        val routes = state.routes.filterNot { it.senderHash == owner }
        val senderProbeHash = state.senderProbeHash.takeUnless { it == owner }
        return state.copy(
            routes = routes,
            quarantinedSenderHashes = quarantinedSenderHashes,
            senderProbeHash = senderProbeHash,
        )
    }

    private fun quarantineSenderForCapacity(
        state: AlneMexPeerPushCircuitState,
        senderHash: String,
    ): AlneMexPeerPushCircuitState {
        val quarantinedSenderHashes = state.quarantinedSenderHashes + senderHash
        // When the quarantine list is full, the whole state falls back to global quarantine
        // instead.
        return if (quarantinedSenderHashes.size <= maxQuarantinedSenderRecords) {
            state.copy(
                quarantinedSenderHashes = quarantinedSenderHashes,
                senderProbeHash = null,
            )
        } else {
            quarantineCorruptStateLocked()
        }
    }

    /**
     * Throws if there are more than 1024 routes or if the commit fails. Routes and sender hashes
     * are sorted so the same state always serializes to the same text.
     */
    private fun saveLocked(state: AlneMexPeerPushCircuitState) {
        require(state.routes.size <= maxRouteRecords)
        val routes = JSONArray()
        state.routes.sortedBy { it.routeHash }.forEach { route ->
            routes.put(
                JSONObject()
                    .put("route_hash", route.routeHash)
                    .put("sender_hash", route.senderHash)
                    .put("recipient_hash", route.recipientHash)
                    .put("parked_at_millis", route.parkedAtMillis ?: JSONObject.NULL)
                    .put("in_flight_claim_id", route.inFlightClaimId ?: JSONObject.NULL)
                    .put("lease_expires_at_millis", route.leaseExpiresAtMillis)
                    .put("probe_armed", route.probeArmed),
            )
        }
        val quarantinedSenderHashes = JSONArray()
        state.quarantinedSenderHashes.sorted().forEach(quarantinedSenderHashes::put)
        val json = JSONObject()
            .put("version", schemaVersion)
            .put("routes", routes)
            .put("global_quarantined", state.globalQuarantined)
            .put("global_probe_budget", state.globalProbeBudget.coerceIn(0, 1))
            .put("quarantined_sender_hashes", quarantinedSenderHashes)
            .put("sender_probe_hash", state.senderProbeHash ?: JSONObject.NULL)
            .put("round_robin_cursor_hash", state.roundRobinCursorHash ?: JSONObject.NULL)
        // commit is synchronous, so the state is on disk before the lock is released and the
        // result is checked.
        val saved = prefs.edit()
            .remove(stateKey)
            .putString(stateKey, json.toString())
            .commit()
        check(saved) { "Peer push circuit could not be persisted" }
    }

    /**
     * Returns null for invalid addresses or a sender equal to its recipient. Each hash uses its
     * own prefix, and the NUL separator keeps "ab"+"c" and "a"+"bc" from producing the same route
     * hash.
     */
    private fun routeIdentity(
        senderAddress: String,
        recipientAddress: String,
    ): PeerPushRouteIdentity? {
        val sender = normalizedAddress(senderAddress) ?: return null
        val recipient = normalizedAddress(recipientAddress) ?: return null
        if (sender == recipient) return null
        return PeerPushRouteIdentity(
            routeHash = Hashing.sha256Hex("peer-push-circuit-route:$sender\u0000$recipient"),
            senderHash = Hashing.sha256Hex("peer-push-circuit-sender:$sender"),
            recipientHash = Hashing.sha256Hex("peer-push-circuit-recipient:$recipient"),
        )
    }

    private fun normalizedAddress(value: String): String? {
        // Case and surrounding whitespace do not distinguish addresses; the 256-character limit
        // applies after trimming.
        val normalized = value.trim().lowercase()
        return normalized.takeIf { it.isNotEmpty() && it.length <= maxAddressLength }
    }

    private fun requireHash(value: String) {
        // The resulting IllegalArgumentException is caught in loadLocked and leads to global
        // quarantine.
        require(hashRegex.matches(value))
    }

    private data class PeerPushRouteIdentity(
        val routeHash: String,
        val senderHash: String,
        val recipientHash: String,
    )

    private companion object {
        /**
         * Lease length given to each permit, and the furthest-ahead lease expiry loadLocked
         * accepts.
         */
        const val transportLeaseMillis: Long = 30 * 1_000L
        /**
         * How far ahead of the current clock a stored park time may be before the document is
         * rejected.
         */
        const val maximumClockSkewMillis: Long = 24 * 60 * 60 * 1_000L
        const val minimumReadableSchemaVersion = 1
        const val ownerScopedCapacitySchemaVersion = 2
        const val schemaVersion = 2
        const val maxRouteRecords = 1_024
        const val maxQuarantinedSenderRecords = 2_048
        const val maxAddressLength = 256
        const val maxEncodedStateChars = 688_128

        const val prefsName = "alnemex_peer_push_circuit_v1"
        const val stateKey = "state"
        val hashRegex = Regex("[0-9a-f]{64}")
        /**
         * Shared by all instances because it lives in the companion object.
         */
        val lock = Any()

        /**
         * Returns nowMillis + horizonMillis, capped at Long.MAX_VALUE instead of wrapping; for
         * example, nowMillis = Long.MAX_VALUE - 10 with a 30000 horizon gives Long.MAX_VALUE.
         */
        fun saturatedDeadline(nowMillis: Long, horizonMillis: Long): Long =
            if (Long.MAX_VALUE - nowMillis < horizonMillis) {
                Long.MAX_VALUE
            } else {
                nowMillis + horizonMillis
            }
    }
}
