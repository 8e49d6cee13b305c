/*
 * Orders relay endpoints for uploads by combining cached per-route health samples with a sticky
 * preferred route, and refreshes those samples by probing candidates concurrently.
 * orderedEndpoints is the read path: it reconciles the cache with the current candidate list,
 * starts a background refresh when a sample is missing or expired, then sorts against a snapshot.
 * refreshNow, recordFailure and recordUploadSweepOutcome are the write paths; they change the
 * shared maps under stateLock and save a fingerprint-keyed snapshot through store. Per-route
 * revision counters let a probe sweep discard results for routes written to while it ran.
 */
package com.alnemex.android.chat

import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * nowMillis is the clock behind every TTL check, probe returns a latency in milliseconds or null
 * for an unreachable route, and refreshScope runs the sweeps launched by requestRefresh.
 */
class AlneMexRelayRouteSelector(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val probe: suspend (AlneMexRelayEndpointConfig) -> Double? = ::measureAuthenticatedRelayRouteLatency,
    private val store: AlneMexRelayRouteHealthStoring = InMemoryAlneMexRelayRouteHealthStore(),
    private val refreshScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private data class Sample(
        val latencyMs: Double?,
        val measuredAtMs: Long,
        val source: AlneMexRelayRouteHealthSource,
    )

    // Carries the revision read before probing, so the result can be dropped if the route was
    // written to during the sweep.
    private data class ProbeResult(
        val key: String,
        val revision: Long,
        val latencyMs: Double?,
    )

    // Probe and upload-success samples stay usable for 300,000 ms, failures for 1,800,000 ms.
    private val healthyCacheTtlMs = 5 * 60 * 1_000L
    private val failureCacheTtlMs = 30 * 60 * 1_000L
    // Minimum gap between non-forced sweeps, counted from the last sweep that actually probed,
    // whether or not it reached anything.
    private val failedSweepRetryTtlMs = 60 * 1_000L

    // Guards samples, revisions, preferredRouteKey, loadedPersistedState and
    // lastRefreshAttemptAtMillis. refreshMutex is separate because it is held across suspending
    // probes.
    private val stateLock = Any()
    private val refreshMutex = Mutex()
    private val samples = linkedMapOf<String, Sample>()
    // Bumped on every write to a key; a missing entry counts as 0.
    private val revisions = mutableMapOf<String, Long>()
    // Ranks first in orderedEndpoints unless its usable sample is a failure.
    private var preferredRouteKey: String? = null
    private var loadedPersistedState = false
    private var lastRefreshAttemptAtMillis: Long? = null

    // Lists of zero or one endpoint are returned untouched, without loading or refreshing state.
    fun orderedEndpoints(endpoints: List<AlneMexRelayEndpointConfig>): List<AlneMexRelayEndpointConfig> {
        if (endpoints.size <= 1) return endpoints

        reconcileCandidates(endpoints)
        requestRefresh(endpoints)

        val now = nowMillis()
        // Expired samples become null here, so an old failure ranks like an unprobed route. The
        // refresh above runs asynchronously, so this ranking uses whatever samples exist when the
        // snapshot is taken.
        val (currentSamples, sticky) = synchronized(stateLock) {
            samples.mapValues { (_, sample) -> sample.takeIf { isUsable(it, now) } } to preferredRouteKey
        }
        // If two endpoints share a cacheKey, toMap keeps the later index for both.
        val originalIndices = endpoints.mapIndexed { index, endpoint -> endpoint.cacheKey to index }.toMap()

        return endpoints.sortedWith(Comparator { left, right ->
            compareEndpointRank(left, right, originalIndices, currentSamples, sticky)
        })
    }

    // Cheap pre-check; refreshNow repeats it under refreshMutex because several launched sweeps
    // may queue behind one another. Cancellation is rethrown so cancelling refreshScope still
    // stops the sweep.
    fun requestRefresh(endpoints: List<AlneMexRelayEndpointConfig>) {
        if (endpoints.size <= 1) return
        if (!needsRefresh(endpoints, nowMillis())) return
        refreshScope.launch {
            try {
                refreshNow(endpoints, force = false)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // A failed background refresh is ignored.
            }
        }
    }

    // force = true probes every endpoint, even those with usable samples, and ignores the retry
    // window.
    suspend fun refreshNow(
        endpoints: List<AlneMexRelayEndpointConfig>,
        force: Boolean = true,
    ) {
        if (endpoints.size <= 1) return

        reconcileCandidates(endpoints)
        refreshMutex.withLock {
            val now = nowMillis()
            // The now >= lastAttempt check means a clock set back before the last attempt does not
            // block sweeps.
            if (!force && synchronized(stateLock) {
                    val lastAttempt = lastRefreshAttemptAtMillis
                    lastAttempt != null &&
                        now >= lastAttempt &&
                        now - lastAttempt < failedSweepRetryTtlMs
                }
            ) {
                return
            }

            val requests = synchronized(stateLock) {
                endpoints.mapNotNull { endpoint ->
                    val key = endpoint.cacheKey
                    val sample = samples[key]
                    if (!force && sample != null && isUsable(sample, now)) {
                        null
                    } else {
                        // The revision is captured before probing and compared again when results
                        // are applied.
                        Triple(endpoint, key, revisions[key] ?: 0L)
                    }
                }
            }
            if (requests.isEmpty()) return

            // A preference is published only when every endpoint was probed. With three endpoints
            // and one expired, only that one is probed and the preference stays as it was.
            val shouldPublishPreference = requests.size == endpoints.size
            // One async probe per request runs on the IO dispatcher; probe errors become null, so
            // a single failure does not cancel its siblings.
            val results = withContext(Dispatchers.IO) {
                coroutineScope {
                    requests.map { (endpoint, key, revision) ->
                        async {
                            val latency = try {
                                probe(endpoint)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Throwable) {
                                null
                            }
                            ProbeResult(key, revision, latency)
                        }
                    }.awaitAll()
                }
            }

            synchronized(stateLock) {
                // Recorded even when the results below are discarded, so the next non-forced sweep
                // still waits 60 s.
                lastRefreshAttemptAtMillis = now
                val hasReachableRoute = results.any { it.latencyMs != null }
                // If a full sweep reaches nothing, the previous samples and preference are kept
                // and nothing is persisted.
                if (!hasReachableRoute && shouldPublishPreference) return

                // A result is stale when the route's revision changed while probing.
                var sawStaleResult = false
                for (result in results) {
                    // Another writer bumped this route's revision during the probe, so its newer
                    // sample wins.
                    if ((revisions[result.key] ?: 0L) != result.revision) {
                        sawStaleResult = true
                        continue
                    }
                    samples[result.key] = Sample(
                        latencyMs = result.latencyMs,
                        measuredAtMs = now,
                        source = if (result.latencyMs == null) {
                            AlneMexRelayRouteHealthSource.Failure
                        } else {
                            AlneMexRelayRouteHealthSource.Probe
                        },
                    )
                    // A failed probe removes stickiness from that route.
                    if (result.latencyMs == null && preferredRouteKey == result.key) {
                        preferredRouteKey = null
                    }
                    revisions[result.key] = result.revision + 1L
                }

                // Any stale result suppresses publishing. Otherwise the lowest latency wins, with
                // ties broken by key: A at 40 ms and B at 25 ms make B preferred.
                if (!sawStaleResult && shouldPublishPreference) {
                    val successes = results
                        .filter { it.latencyMs != null }
                        .sortedWith(compareBy<ProbeResult> { it.latencyMs!! }.thenBy { it.key })
                    successes.firstOrNull()?.let { preferredRouteKey = it.key }
                }
                // Only keys in this call's candidate list are written.
                persistLocked(endpoints.mapTo(LinkedHashSet()) { it.cacheKey })
            }
        }
    }

    fun recordFailure(uploadUrl: String) {
        // URLs without a parseable host are ignored.
        val key = cacheKeyFor(uploadUrl) ?: return
        synchronized(stateLock) {
            samples[key] = Sample(null, nowMillis(), AlneMexRelayRouteHealthSource.Failure)
            // The bump invalidates any in-flight probe result for this route.
            revisions[key] = (revisions[key] ?: 0L) + 1L
            if (preferredRouteKey == key) preferredRouteKey = null
            // No candidate list is available here, so every known key is persisted.
            persistLocked(samples.keys)
        }
    }

    /**
     * A bare success is recorded as a successful upload observation,
     * not as a synthetic probe sample.
     */
    fun recordSuccess(
        uploadUrl: String,
        latencyMs: Double?,
    ) {
        // failedUploadUrls is empty, so only the success side of the sweep outcome applies.
        recordUploadSweepOutcome(uploadUrl, failedUploadUrls = emptyList(), latencyMs = latencyMs)
    }

    /**
     * Records the outcome of an upload sweep. Failed upload routes are marked as
     * failures and the successful route becomes the preferred one; a still-usable
     * probe sample for it is kept, otherwise an upload-success sample replaces it.
     * The given latency is not stored.
     */
    fun recordUploadSweepOutcome(
        successUploadUrl: String?,
        failedUploadUrls: List<String>,
        latencyMs: Double?,
    ) {
        // Without a successful URL, nothing is recorded, including the failures.
        if (successUploadUrl == null) return
        val successKey = cacheKeyFor(successUploadUrl) ?: return
        val now = nowMillis()
        synchronized(stateLock) {
            // Failed keys are deduplicated, and the success key is excluded, so a route listed
            // both ways ends up recorded as a success.
            failedUploadUrls
                .mapNotNull(::cacheKeyFor)
                .filterTo(LinkedHashSet()) { it != successKey }
                .forEach { key ->
                    samples[key] = Sample(null, now, AlneMexRelayRouteHealthSource.Failure)
                    revisions[key] = (revisions[key] ?: 0L) + 1L
                }

            samples[successKey] = samples[successKey]
                ?.takeIf { it.source == AlneMexRelayRouteHealthSource.Probe && isUsable(it, now) }
                ?: Sample(
                    latencyMs = null,
                    measuredAtMs = now,
                    source = AlneMexRelayRouteHealthSource.UploadSuccess,
                )
            // The bump makes an in-flight probe result for this route stale.
            revisions[successKey] = (revisions[successKey] ?: 0L) + 1L
            preferredRouteKey = successKey
            persistLocked(samples.keys)
        }
    }

    // Orders endpoints by rank, then by probe latency ascending, then with-latency before without,
    // then the sticky route, then the caller's order. Two rank-1 routes, a probe at 30 ms and an
    // upload success, place the probe first.
    private fun compareEndpointRank(
        left: AlneMexRelayEndpointConfig,
        right: AlneMexRelayEndpointConfig,
        originalIndices: Map<String, Int>,
        currentSamples: Map<String, Sample?>,
        sticky: String?,
    ): Int {
        val leftSample = currentSamples[left.cacheKey]
        val rightSample = currentSamples[right.cacheKey]
        val leftRank = routeRank(left.cacheKey, leftSample, sticky)
        val rightRank = routeRank(right.cacheKey, rightSample, sticky)
        if (leftRank != rightRank) return leftRank.compareTo(rightRank)

        // Only probe samples carry a latency used for ordering, and they sort ahead of samples
        // without one at the same rank. Upload successes tie with each other and fall through to
        // sticky, then to the caller's order.
        val leftLatency = leftSample?.takeIf { it.source == AlneMexRelayRouteHealthSource.Probe }?.latencyMs
        val rightLatency = rightSample?.takeIf { it.source == AlneMexRelayRouteHealthSource.Probe }?.latencyMs
        if (leftLatency != null && rightLatency != null && leftLatency != rightLatency) {
            return leftLatency.compareTo(rightLatency)
        }
        if ((leftLatency == null) != (rightLatency == null)) return if (leftLatency != null) -1 else 1
        if (left.cacheKey == sticky && right.cacheKey != sticky) return -1
        if (right.cacheKey == sticky && left.cacheKey != sticky) return 1
        return (originalIndices[left.cacheKey] ?: Int.MAX_VALUE)
            .compareTo(originalIndices[right.cacheKey] ?: Int.MAX_VALUE)
    }

    // Rank 0 goes to the sticky route even when it has no usable sample, as long as that sample is
    // not a failure. Rank 1 goes to a probe with latency or an upload success, rank 2 to a route
    // with no usable sample, and rank 3 to anything else, such as a usable failure.
    private fun routeRank(
        key: String,
        sample: Sample?,
        sticky: String?,
    ): Int = when {
        key == sticky && sample?.source != AlneMexRelayRouteHealthSource.Failure -> 0
        sample?.source == AlneMexRelayRouteHealthSource.Probe &&
            sample.latencyMs != null -> 1
        sample?.source == AlneMexRelayRouteHealthSource.UploadSuccess -> 1
        sample == null -> 2
        else -> 3
    }

    // Mirrors the retry window in refreshNow; otherwise the result is true when any endpoint has a
    // missing or expired sample.
    private fun needsRefresh(endpoints: List<AlneMexRelayEndpointConfig>, now: Long): Boolean =
        synchronized(stateLock) {
            val lastAttempt = lastRefreshAttemptAtMillis
            if (lastAttempt != null && now >= lastAttempt && now - lastAttempt < failedSweepRetryTtlMs) {
                return@synchronized false
            }
            endpoints.any { endpoint ->
                val sample = samples[endpoint.cacheKey]
                sample == null || !isUsable(sample, now)
            }
        }

    private fun isUsable(sample: Sample, now: Long): Boolean {
        val ttl = when (sample.source) {
            AlneMexRelayRouteHealthSource.Probe,
            AlneMexRelayRouteHealthSource.UploadSuccess,
            -> healthyCacheTtlMs

            AlneMexRelayRouteHealthSource.Failure -> failureCacheTtlMs
        }
        // The bound is inclusive, so a probe exactly 300,000 ms old is still usable. A sample
        // timestamped after now is unusable.
        return now >= sample.measuredAtMs && now - sample.measuredAtMs <= ttl
    }

    private fun reconcileCandidates(endpoints: List<AlneMexRelayEndpointConfig>) {
        // Persisted records carry fingerprints rather than keys; if two endpoints share a
        // fingerprint, the later one wins.
        val fingerprintToKey = endpoints.associateBy(
            { relayRouteFingerprint(it.cacheKey) },
            { it.cacheKey },
        )
        synchronized(stateLock) {
            var mutated = false
            // The store is read once, on the first call. Records that do not match that call's
            // endpoints are skipped and are overwritten on the next save.
            if (!loadedPersistedState) {
                val snapshot = store.load().bounded()
                for (record in snapshot.records) {
                    val key = fingerprintToKey[record.routeFingerprint] ?: continue
                    samples[key] = Sample(record.latencyMillis, record.measuredAtMillis, record.source)
                    // Keeps any revision already counted for the key.
                    revisions.putIfAbsent(key, 0L)
                }
                preferredRouteKey = snapshot.preferredRouteFingerprint?.let(fingerprintToKey::get)
                loadedPersistedState = true
                mutated = true
            }

            val currentKeys = endpoints.mapTo(LinkedHashSet()) { it.cacheKey }
            // Routes no longer offered lose their samples and revisions.
            val removedKeys = samples.keys.filterNot { it in currentKeys }
            if (removedKeys.isNotEmpty()) {
                removedKeys.forEach { key ->
                    samples.remove(key)
                    revisions.remove(key)
                }
                mutated = true
            }
            if (preferredRouteKey !in currentKeys) {
                preferredRouteKey = null
                mutated = true
            }
            // The state is saved only when loading, pruning or clearing the preference changed
            // something.
            if (mutated) persistLocked(currentKeys)
        }
    }

    // The caller must hold stateLock. Only keys in candidateKeys are saved, and the preference is
    // kept only if it is one of them.
    private fun persistLocked(candidateKeys: Set<String>) {
        val preferredFingerprint = preferredRouteKey?.takeIf { it in candidateKeys }?.let(::relayRouteFingerprint)
        val records = samples.entries
            .filter { (key, _) -> key in candidateKeys }
            .map { (key, sample) ->
                AlneMexRelayRouteHealthRecord(
                    routeFingerprint = relayRouteFingerprint(key),
                    latencyMillis = sample.latencyMs,
                    measuredAtMillis = sample.measuredAtMs,
                    source = sample.source,
                )
            }
        store.save(
            AlneMexRelayRouteHealthSnapshot(
                preferredRouteFingerprint = preferredFingerprint,
                records = records,
            ).bounded(),
        )
    }

    internal fun cacheKeyFor(rawUrl: String): String? = try {
        val uri = URI(rawUrl)
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (host.isEmpty()) null else "$host:${uri.port.takeIf { it > 0 } ?: defaultPort(uri.scheme)}"
    } catch (_: Throwable) {
        null
    }
}
