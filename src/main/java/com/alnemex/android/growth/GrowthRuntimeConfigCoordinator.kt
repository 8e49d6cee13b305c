/*
 * Keeps the active growth runtime config. It loads a signed envelope from a local cache or from
 * the network and verifies it against the evaluation context and the clock. It accepts the
 * envelope only if a persisted high-water store lets its revision and content hash advance.
 * loadCached and refresh are synchronized and are the only non-private methods that write state;
 * they update the volatile current config and availability, which the snapshot getters read
 * without locking. A cached envelope rejected as BuildBelowMinimum with an authenticated revision
 * is kept so later refreshes can send its etag and keep reporting that rejection. Other rejected
 * cached envelopes are cleared, and with nothing usable left everything falls back to all-off.
 */
package com.alnemex.android.growth

import com.alnemex.android.growth.GrowthRuntimeConfigRejection as Reason

internal class GrowthRuntimeConfigCoordinator(
    private val client: GrowthRuntimeConfigClient,
    private val verifier: GrowthRuntimeConfigVerifier,
    private val cache: GrowthRuntimeConfigCache,
    private val highWaterStore: GrowthRuntimeConfigHighWaterStore,
    private val context: GrowthRuntimeEvaluationContext,
    private val clock: GrowthRuntimeClock,
) : GrowthGateSnapshotProvider {
    /**
     * The verified config that snapshots and authorizations are built from; null means all-off. It
     * is written only inside the synchronized loaders and their helpers and read unlocked by the
     * getters, hence volatile.
     */
    @Volatile
    private var current: VerifiedGrowthRuntimeConfig? = null
    /**
     * The last recorded availability. currentRuntimeAvailability returns this field as-is only
     * while current is null; otherwise it recomputes availability from current.
     */
    @Volatile
    private var availability: GrowthRuntimeAvailability = GrowthRuntimeAvailability.Missing

    /**
     * Startup path that uses no network. It adopts the cached envelope only if it verifies and the
     * high-water store accepts it; otherwise current stays null and the result is all-off with the
     * reason.
     */
    @Synchronized
    fun loadCached(): GrowthRuntimeConfigLoadResult {
        val cached = readVerifiedCache()
        return when (cached) {
            VerifiedCacheRead.Missing -> {
                current = null
                availability = GrowthRuntimeAvailability.Missing
                // Missing means cache.read returned nothing. Verification failures arrive through
                // the Rejected branch instead.
                allOff(GrowthRuntimeConfigLoadResult.Reason.CacheMissingOrInvalid)
            }

            is VerifiedCacheRead.Active -> when (val decision = validateAndAdvanceHighWater(cached.config)) {
                HighWaterDecision.Accepted -> {
                    current = cached.config
                    markActive(cached.config)
                    GrowthRuntimeConfigLoadResult.Active(
                        revision = cached.config.payload.revision,
                        source = GrowthRuntimeConfigLoadResult.Source.Cache,
                        cacheWrite = true,
                    )
                }

                else -> {
                    current = null
                    availability = GrowthRuntimeAvailability.Unavailable
                    // The refused envelope is removed so the next read does not retry it.
                    cache.clear()
                    allOff(decision.toLoadReason())
                }
            }

            is VerifiedCacheRead.Rejected -> loadRejectedCache(cached)
        }
    }

    /**
     * Network refresh. It re-reads the cache, picks a usable baseline from memory or cache,
     * re-checks that baseline against the high-water store and fetches with its etag. It then
     * keeps the baseline, adopts the new envelope or records a rejection.
     */
    @Synchronized
    fun refresh(): GrowthRuntimeConfigLoadResult {
        val cachedRead = readVerifiedCache()
        // This runs before the availability update below. It may itself clear the cache and set
        // Unavailable when the high-water store refuses the retained too-old envelope.
        val trustedTooOldCache = validatedBuildTooOldCacheOrNull(cachedRead)
        // Any other cached rejection is published now, so callers see its reason even if no
        // baseline survives; later steps may still overwrite it.
        if (cachedRead is VerifiedCacheRead.Rejected &&
            cachedRead.result.reason != Reason.BuildBelowMinimum
        ) {
            availability = GrowthRuntimeAvailability.Rejected(
                reason = cachedRead.result.reason,
                authenticatedRevision = cachedRead.result.authenticatedRevision,
                authenticatedState = cachedRead.result.authenticatedState,
            )
        }
        // If the in-memory config is past its usable window, availability becomes an Expired
        // rejection for its revision. A still usable config leaves availability untouched here.
        var lastKnownGood: VerifiedGrowthRuntimeConfig? = current
        if (lastKnownGood != null) {
            if (lastKnownGood.isUsableAt(clock.nowMillis())) {
                lastKnownGood = null
            }
            if (lastKnownGood != null) {
                availability = GrowthRuntimeAvailability.Rejected(
                    Reason.Expired,
                    lastKnownGood.payload.revision,
                )
            }
        }
        // Example: memory holds revision 7 and the cache holds revision 9. activeBaseline picks
        // the cached 9, and it stays the baseline only if the high-water store accepts 9.
        var activeBaseline = activeBaseline(cachedRead)
        if (activeBaseline != null) {
            val decision = validateAndAdvanceHighWater(activeBaseline.config)
            when (decision) {
                HighWaterDecision.Accepted -> {}
                HighWaterDecision.Rollback,
                HighWaterDecision.Conflict,
                HighWaterDecision.Corrupt,
                HighWaterDecision.PersistenceFailed,
                -> {
                    // A store refusal drops both the cache and the memory config, so the fetch
                    // below runs with no baseline.
                    cache.clear()
                    current = null
                    availability = GrowthRuntimeAvailability.Unavailable
                    activeBaseline = null
                }
            }
        }
        // The baseline's cached etag is preferred. When the baseline exists only in memory or has
        // no etag, the retained too-old envelope's etag is used instead; with neither, no etag is
        // passed.
        val etag = activeBaseline?.cached?.etag
            ?: trustedTooOldCache?.cached?.takeIf {
                trustedTooOldCache.result.reason == Reason.BuildBelowMinimum
            }?.etag
        // Only Modified carries new bytes. Failed and NotModified both fall back to the baseline
        // when there is one.
        return when (val fetched = client.fetch(etag)) {
            is GrowthRuntimeConfigFetchResult.Failed -> {
                current = activeBaseline?.config
                if (activeBaseline != null) {
                    markActive(activeBaseline.config)
                    GrowthRuntimeConfigLoadResult.Active(
                        revision = activeBaseline.config.payload.revision,
                        source = if (activeBaseline.cached == null) {
                            GrowthRuntimeConfigLoadResult.Source.Memory
                        } else {
                            GrowthRuntimeConfigLoadResult.Source.Cache
                        },
                        cacheWrite = activeBaseline.cached != null,
                    )
                } else {
                    // With no baseline, a retained too-old envelope still sets current to null and
                    // publishes its BuildBelowMinimum rejection, but the result reason stays the
                    // network failure.
                    markTrustedRejectionIfPresent(trustedTooOldCache)
                    allOff(GrowthRuntimeConfigLoadResult.Reason.NetworkFailureWithoutCache)
                }
            }

            GrowthRuntimeConfigFetchResult.NotModified -> {
                current = activeBaseline?.config
                if (activeBaseline != null) {
                    markActive(activeBaseline.config)
                    GrowthRuntimeConfigLoadResult.Active(
                        revision = activeBaseline.config.payload.revision,
                        source = if (activeBaseline.cached == null) {
                            GrowthRuntimeConfigLoadResult.Source.Memory
                        } else {
                            GrowthRuntimeConfigLoadResult.Source.NotModified
                        },
                        cacheWrite = activeBaseline.cached != null,
                    )
                } else {
                    // With no baseline, the only etag that could have been sent is the retained
                    // too-old envelope's. So a published trusted rejection yields
                    // BuildBelowMinimum rather than NotModifiedWithoutCache.
                    if (markTrustedRejectionIfPresent(trustedTooOldCache)) {
                        allOff(GrowthRuntimeConfigLoadResult.Reason.BuildBelowMinimum)
                    } else {
                        allOff(GrowthRuntimeConfigLoadResult.Reason.NotModifiedWithoutCache)
                    }
                }
            }

            is GrowthRuntimeConfigFetchResult.Modified -> acceptNetworkConfig(
                fetched = fetched,
                baseline = activeBaseline,
                trustedTooOldCache = trustedTooOldCache,
            )
        }
    }

    /**
     * Gates are evaluated afresh on each call with the clock's current time, so results can change
     * between calls without a refresh.
     */
    override fun currentSnapshot(): GrowthGateSnapshot {
        val config = current ?: return GrowthGateSnapshot.allOff
        return config.effectiveSnapshot(
            context = context,
            nowEpochMillis = clock.nowMillis(),
        )
    }

    /**
     * An expired current config is reported as an Expired rejection at read time, even though
     * current is still set. A usable one has its availability recomputed rather than read from the
     * field.
     */
    override fun currentRuntimeAvailability(): GrowthRuntimeAvailability {
        val config = current
        if (config == null) return availability
        if (!config.isUsableAt(clock.nowMillis())) {
            return GrowthRuntimeAvailability.Rejected(
                reason = Reason.Expired,
                authenticatedRevision = config.payload.revision,
            )
        }
        return activeAvailability(config)
    }

    /**
     * This takes the time from the caller instead of the injected clock. With no config it returns
     * the all-off authorization.
     */
    internal fun currentDirectInviteAuthorization(nowEpochMillis: Long): DirectInviteAuthorizationSnapshot {
        val config = current ?: return DirectInviteAuthorizationSnapshot.allOff
        return DirectInviteAuthorizationSnapshot.fromVerifiedConfig(
            config = config,
            context = context,
            nowMillis = nowEpochMillis,
        )
    }

    /**
     * Checks a freshly fetched envelope in order: the verifier, revision order against the
     * baseline, the high-water store, then an atomic cache write. Any failure keeps a still usable
     * baseline or ends all-off.
     */
    private fun acceptNetworkConfig(
        fetched: GrowthRuntimeConfigFetchResult.Modified,
        baseline: ActiveBaseline?,
        trustedTooOldCache: VerifiedCacheRead.Rejected?,
    ): GrowthRuntimeConfigLoadResult {
        return when (val result = verifier.verify(fetched.envelopeBytes, context, clock.nowMillis())) {
            is GrowthRuntimeConfigVerificationResult.Accepted -> {
                val config = result.config
                val baselineConfig = baseline?.config
                // Example: with baseline revision 12, fetched revision 11 is a rollback and
                // fetched 12 with different bytes is a conflict. Fetched 12 with identical bytes
                // goes on to the high-water store.
                if (baselineConfig != null && config.payload.revision < baselineConfig.payload.revision) {
                    return keepBaselineOrAllOff(baseline, GrowthRuntimeConfigLoadResult.Reason.RevisionRollback)
                }
                if (
                    baselineConfig != null &&
                    config.payload.revision == baselineConfig.payload.revision &&
                    !config.envelopeBytes.contentEquals(baselineConfig.envelopeBytes)
                ) {
                    return keepBaselineOrAllOff(baseline, GrowthRuntimeConfigLoadResult.Reason.RevisionConflict)
                }
                when (val decision = validateAndAdvanceHighWater(config)) {
                    HighWaterDecision.Accepted -> {
                        // The high-water store has already advanced to this revision by the time
                        // the write is attempted.
                        val written = cache.writeAtomically(
                            GrowthRuntimeCachedEnvelope(
                                envelopeBytes = config.envelopeBytes,
                                etag = fetched.etag,
                            ),
                        )
                        // A failed write leaves both memory and cache empty rather than running a
                        // config that could not be persisted.
                        if (!written) {
                            current = null
                            availability = GrowthRuntimeAvailability.Unavailable
                            cache.clear()
                            return allOff(GrowthRuntimeConfigLoadResult.Reason.CachePersistenceFailed)
                        }
                        current = config
                        markActive(config)
                        GrowthRuntimeConfigLoadResult.Active(
                            revision = config.payload.revision,
                            source = GrowthRuntimeConfigLoadResult.Source.Network,
                            cacheWrite = true,
                        )
                    }

                    else -> keepBaselineOrAllOff(baseline, decision.toLoadReason())
                }
            }

            is GrowthRuntimeConfigVerificationResult.Rejected -> {
                // A build-too-old rejection that carries an authenticated revision is handled as a
                // real newer state of the config. All other rejections count as invalid network
                // config.
                if (result.reason == Reason.BuildBelowMinimum && result.authenticatedRevision != null) {
                    acceptBuildBelowMinimum(
                        fetched = fetched,
                        result = result,
                        baseline = baseline,
                    )
                } else {
                    // Passing the too-old cache lets a failed baseline fall back to the retained
                    // BuildBelowMinimum rejection instead of clearing the cache.
                    keepBaselineOrAllOff(
                        baseline = baseline,
                        reason = GrowthRuntimeConfigLoadResult.Reason.InvalidNetworkConfig,
                        fallbackRejection = trustedTooOldCache,
                    )
                }
            }
        }
    }

    /**
     * Cached bytes go through the same verifier, context and clock as network data, so the outcome
     * for the same bytes can differ between runs.
     */
    private fun readVerifiedCache(): VerifiedCacheRead {
        val cached = cache.read() ?: return VerifiedCacheRead.Missing
        return when (val result = verifier.verify(cached.envelopeBytes, context, clock.nowMillis())) {
            is GrowthRuntimeConfigVerificationResult.Accepted -> VerifiedCacheRead.Active(
                cached = cached,
                config = result.config,
            )

            is GrowthRuntimeConfigVerificationResult.Rejected -> {
                // Only a build-too-old rejection with an authenticated revision keeps the
                // envelope. Any other rejected cache is cleared at once and reported with cached
                // set to null.
                val retainedForClientClock = cached.takeIf {
                    result.reason == Reason.BuildBelowMinimum &&
                        result.authenticatedRevision != null
                }
                if (retainedForClientClock == null) {
                    cache.clear()
                }
                VerifiedCacheRead.Rejected(
                    cached = retainedForClientClock,
                    result = result,
                )
            }
        }
    }

    /**
     * Handles a rejected cache at startup. A retained too-old envelope must still pass the
     * high-water store before its rejection is published; any other rejection is published with
     * its authenticated details and the cache is cleared.
     */
    private fun loadRejectedCache(
        cached: VerifiedCacheRead.Rejected,
    ): GrowthRuntimeConfigLoadResult {
        current = null
        val revision = cached.result.authenticatedRevision
        val envelope = cached.cached
        if (cached.result.reason == Reason.BuildBelowMinimum && revision != null && envelope != null) {
            when (
                val decision = validateAndAdvanceHighWater(
                    authenticatedRevision = revision,
                    envelopeBytes = envelope.envelopeBytes,
                )
            ) {
                HighWaterDecision.Accepted -> {
                    markTrustedRejectionIfPresent(cached)
                    return allOff(GrowthRuntimeConfigLoadResult.Reason.BuildBelowMinimum)
                }

                else -> {
                    availability = GrowthRuntimeAvailability.Unavailable
                    cache.clear()
                    return allOff(decision.toLoadReason())
                }
            }
        }
        availability = GrowthRuntimeAvailability.Rejected(
            reason = cached.result.reason,
            authenticatedRevision = cached.result.authenticatedRevision,
            authenticatedState = cached.result.authenticatedState,
        )
        cache.clear()
        return allOff(GrowthRuntimeConfigLoadResult.Reason.CacheMissingOrInvalid)
    }

    /**
     * Treats an authenticated build-too-old verdict as the newest config. It must be strictly
     * newer than the baseline and pass the high-water store; it is then cached with its etag, and
     * the working baseline is dropped so everything goes all-off.
     */
    private fun acceptBuildBelowMinimum(
        fetched: GrowthRuntimeConfigFetchResult.Modified,
        result: GrowthRuntimeConfigVerificationResult.Rejected,
        baseline: ActiveBaseline?,
    ): GrowthRuntimeConfigLoadResult {
        // The only caller reaches this point only when authenticatedRevision is non-null.
        val revision = requireNotNull(result.authenticatedRevision)
        val baselineConfig = baseline?.config
        if (baselineConfig != null && revision < baselineConfig.payload.revision) {
            return keepBaselineOrAllOff(baseline, GrowthRuntimeConfigLoadResult.Reason.RevisionRollback)
        }
        // Equal revisions count as a conflict here without any byte comparison.
        if (baselineConfig != null && revision == baselineConfig.payload.revision) {
            return keepBaselineOrAllOff(baseline, GrowthRuntimeConfigLoadResult.Reason.RevisionConflict)
        }
        return when (
            val decision = validateAndAdvanceHighWater(
                authenticatedRevision = revision,
                envelopeBytes = fetched.envelopeBytes,
            )
        ) {
            HighWaterDecision.Accepted -> {
                val written = cache.writeAtomically(
                    GrowthRuntimeCachedEnvelope(
                        envelopeBytes = fetched.envelopeBytes,
                        etag = fetched.etag,
                    ),
                )
                // Unlike an accepted network config, a failed write here still records the
                // rejection. The cleared cache only loses the envelope and etag for the next
                // refresh.
                if (!written) {
                    cache.clear()
                }
                current = null
                availability = GrowthRuntimeAvailability.Rejected(
                    reason = Reason.BuildBelowMinimum,
                    authenticatedRevision = revision,
                    authenticatedState = result.authenticatedState,
                )
                allOff(GrowthRuntimeConfigLoadResult.Reason.BuildBelowMinimum)
            }

            else -> keepBaselineOrAllOff(baseline, decision.toLoadReason())
        }
    }

    /**
     * Returns the cached rejection only for a retained build-too-old envelope whose revision and
     * hash the high-water store accepts. As a side effect it advances the store, and on refusal it
     * clears cache and memory and marks Unavailable.
     */
    private fun validatedBuildTooOldCacheOrNull(
        cached: VerifiedCacheRead,
    ): VerifiedCacheRead.Rejected? {
        val candidate = cached as? VerifiedCacheRead.Rejected ?: return null
        val envelope = candidate.cached ?: return null
        val revision = candidate.result.authenticatedRevision ?: return null
        if (candidate.result.reason != Reason.BuildBelowMinimum) return null
        return when (
            val decision = validateAndAdvanceHighWater(
                authenticatedRevision = revision,
                envelopeBytes = envelope.envelopeBytes,
            )
        ) {
            HighWaterDecision.Accepted -> candidate
            else -> {
                cache.clear()
                current = null
                availability = GrowthRuntimeAvailability.Unavailable
                null
            }
        }
    }

    /**
     * Publishes the rejection only for a retained build-too-old envelope with an authenticated
     * revision, and reports whether it did. keepBaselineOrAllOff clears the cache when this
     * returns false.
     */
    private fun markTrustedRejectionIfPresent(
        cached: VerifiedCacheRead.Rejected?,
    ): Boolean {
        val candidate = cached ?: return false
        val result = candidate.result
        if (
            candidate.cached == null ||
            result.reason != Reason.BuildBelowMinimum ||
            result.authenticatedRevision == null
        ) {
            return false
        }
        current = null
        availability = GrowthRuntimeAvailability.Rejected(
            reason = result.reason,
            authenticatedRevision = result.authenticatedRevision,
            authenticatedState = result.authenticatedState,
        )
        return true
    }

    private fun markActive(config: VerifiedGrowthRuntimeConfig) {
        availability = activeAvailability(config)
    }

    /**
     * Example: local bucket 2500 with rolloutBasisPoints 3000 is included; bucket 3000 with 3000
     * is not, because the comparison is strict.
     */
    private fun activeAvailability(
        config: VerifiedGrowthRuntimeConfig,
    ): GrowthRuntimeAvailability.Active = GrowthRuntimeAvailability.Active(
        revision = config.payload.revision,
        rolloutIncluded = context.localRolloutBucketBasisPoints <
            config.payload.rolloutBasisPoints,
    )

    /**
     * Picks the config that refresh works from: a usable memory config, a verified cached config,
     * or the newer of the two when both exist.
     */
    private fun activeBaseline(cached: VerifiedCacheRead): ActiveBaseline? {
        val now = clock.nowMillis()
        val memory = current?.takeIf { it.isUsableAt(now) }
        val cached = (cached as? VerifiedCacheRead.Active)
        val persisted = cached?.config
        if (memory == null && persisted == null) return null
        // Only the cache has a config, either because memory is empty or because its config is no
        // longer usable.
        if (memory == null) {
            return ActiveBaseline(cached?.cached, requireNotNull(persisted))
        }
        if (persisted == null) return ActiveBaseline(null, memory)
        return when {
            persisted.payload.revision > memory.payload.revision -> ActiveBaseline(
                cached = cached?.cached,
                config = persisted,
            )

            // Same revision and same bytes keeps the memory object but attaches the cached
            // envelope for its etag.
            persisted.payload.revision == memory.payload.revision &&
                persisted.envelopeBytes.contentEquals(memory.envelopeBytes) -> ActiveBaseline(
                cached = cached?.cached,
                config = memory,
            )

            else -> {
                // Cache older than memory, or the same revision with different bytes: the cache is
                // cleared and the memory config is used without an etag. Example: memory 7 and
                // cache 5 give baseline 7 with cached null.
                cache.clear()
                ActiveBaseline(cached = null, config = memory)
            }
        }
    }

    /**
     * Keeps the baseline only if it is still usable now. Otherwise it goes all-off, keeping the
     * cache only when a trusted too-old rejection can be published.
     */
    private fun keepBaselineOrAllOff(
        baseline: ActiveBaseline?,
        reason: GrowthRuntimeConfigLoadResult.Reason,
        fallbackRejection: VerifiedCacheRead.Rejected? = null,
    ): GrowthRuntimeConfigLoadResult {
        val config = baseline?.config
        if (config != null && config.isUsableAt(clock.nowMillis())) {
            current = config
            markActive(config)
            return GrowthRuntimeConfigLoadResult.KeptLastKnownGood(
                activeRevision = config.payload.revision,
                reason = reason,
                cacheWrite = baseline?.cached != null,
            )
        }
        current = null
        if (!markTrustedRejectionIfPresent(fallbackRejection)) {
            availability = GrowthRuntimeAvailability.Unavailable
            cache.clear()
        }
        return allOff(reason)
    }

    private fun validateAndAdvanceHighWater(
        config: VerifiedGrowthRuntimeConfig,
    ): HighWaterDecision = validateAndAdvanceHighWater(
        authenticatedRevision = config.payload.revision,
        envelopeBytes = config.envelopeBytes,
    )

    /**
     * The mark carries a SHA-256 of the exact envelope bytes, so two envelopes with the same
     * revision but different bytes give different marks. The store's answer maps one to one onto
     * HighWaterDecision.
     */
    private fun validateAndAdvanceHighWater(
        authenticatedRevision: Long,
        envelopeBytes: ByteArray,
    ): HighWaterDecision {
        val highWaterMark = GrowthRuntimeConfigHighWaterMark(
            revision = authenticatedRevision,
            envelopeSha256 = GrowthRuntimeHash.sha256(envelopeBytes),
        )
        return when (highWaterStore.advance(context, highWaterMark)) {
            GrowthRuntimeConfigHighWaterAdvance.Accepted -> HighWaterDecision.Accepted
            GrowthRuntimeConfigHighWaterAdvance.Rollback -> HighWaterDecision.Rollback
            GrowthRuntimeConfigHighWaterAdvance.Conflict -> HighWaterDecision.Conflict
            GrowthRuntimeConfigHighWaterAdvance.Corrupt -> HighWaterDecision.Corrupt
            GrowthRuntimeConfigHighWaterAdvance.PersistenceFailed -> HighWaterDecision.PersistenceFailed
        }
    }

    private fun allOff(
        reason: GrowthRuntimeConfigLoadResult.Reason,
    ): GrowthRuntimeConfigLoadResult.AllOff = GrowthRuntimeConfigLoadResult.AllOff(
        reason = reason,
    )

    /**
     * Result of reading and verifying the cache. Rejected keeps the envelope only for a
     * build-too-old verdict with an authenticated revision.
     */
    private sealed interface VerifiedCacheRead {
        data object Missing : VerifiedCacheRead

        data class Active(
            val cached: GrowthRuntimeCachedEnvelope,
            val config: VerifiedGrowthRuntimeConfig,
        ) : VerifiedCacheRead

        data class Rejected(
            val cached: GrowthRuntimeCachedEnvelope?,
            val result: GrowthRuntimeConfigVerificationResult.Rejected,
        ) : VerifiedCacheRead
    }

    /**
     * cached is null when the config came from memory only, which means no etag is sent and
     * results report cacheWrite false.
     */
    private data class ActiveBaseline(
        val cached: GrowthRuntimeCachedEnvelope?,
        val config: VerifiedGrowthRuntimeConfig,
    )

    private enum class HighWaterDecision {
        Accepted,
        Rollback,
        Conflict,
        Corrupt,
        PersistenceFailed,
        ;

        /**
         * Accepted has no reason and throws IllegalStateException. Callers use this only on
         * refusal branches.
         */
        fun toLoadReason(): GrowthRuntimeConfigLoadResult.Reason = when (this) {
            Accepted -> error("accepted high-water decision has no failure reason")
            Rollback -> GrowthRuntimeConfigLoadResult.Reason.RevisionRollback
            Conflict -> GrowthRuntimeConfigLoadResult.Reason.RevisionConflict
            Corrupt -> GrowthRuntimeConfigLoadResult.Reason.HighWaterCorrupt
            PersistenceFailed -> GrowthRuntimeConfigLoadResult.Reason.HighWaterPersistenceFailed
        }
    }
}
