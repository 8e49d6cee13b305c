/*
 * Runs a single guarded refresh of the remote funding config. It checks the context's scope
 * against the store, observes the high-water state, and fetches the envelope conditionally using
 * the cached validator. It then verifies the envelope at the store's observed time, records it,
 * re-observes, and builds a funding request from the final recorded mark. A non-suspending mutex
 * lets only one refresh run at a time, and the cache of the last accepted validator and envelope
 * is read and written only while it is held. Every store call runs on highWaterDispatcher.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex

/**
 * Refreshes the signed remote config, records it in the high-water store and derives the
 * funding request from the recorded mark.
 *
 * Every failure yields a blocked decision; cancellation is rethrown.
 */
class GuardedMainnetRuntimeCoordinator(
    private val context: GuardedMainnetConfigContext,
    private val highWaterStore: GuardedMainnetRuntimeHighWaterStore,
    private val fetcher: GuardedMainnetEnvelopeFetcher,
    private val verifier: GuardedMainnetConfigVerifier = GuardedMainnetConfigVerifier(),
    private val highWaterDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val fetchTimeoutMillis: Long = MaximumFetchTimeoutMillis,
) {
    init {
        // The timeout must be from 1 to 10000 ms, so a zero, negative or larger value throws at
        // construction.
        require(fetchTimeoutMillis in 1..MaximumFetchTimeoutMillis)
    }
    /**
     * Only ever used with tryLock, so callers never queue behind a running refresh.
     */
    private val refreshMutex = Mutex()
    /**
     * Read and replaced only inside refresh while refreshMutex is held.
     */
    private var cache: CacheEntry? = null

    suspend fun refresh(): GuardedMainnetRuntimeDecision {
        // A cancelled caller exits here before it can take the lock and turn away a concurrent
        // refresh.
        currentCoroutineContext().ensureActive()
        // If another refresh holds the lock, this call returns RefreshInProgress immediately. This
        // return sits outside the try, so the finally never unlocks a mutex this call did not
        // acquire.
        if (!refreshMutex.tryLock()) {
            return GuardedMainnetRuntimeDecision.blocked(
                GuardedMainnetRuntimeFailure.RefreshInProgress,
            )
        }
        try {
            // A high-water exception passes its reason's wire value as detail. Any other exception
            // gives InvalidContext with no detail.
            val scopeDigest = try {
                GuardedMainnetHighWaterScope.from(context).digest
            } catch (e: GuardedMainnetHighWaterException) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.InvalidContext,
                    e.reason.wireValue,
                )
            } catch (e: Exception) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.InvalidContext,
                )
            }
            // The store is bound to one scope digest, and the byte contents must match exactly.
            if (!scopeDigest.contentEquals(highWaterStore.boundScopeDigest)) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.ScopeMismatch,
                )
            }
            // The state is observed once before any network work, so a broken or invalid store
            // blocks without fetching.
            val initialObservation = try {
                withContext(highWaterDispatcher) { highWaterStore.observe() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.ObservationFailed,
                    highWaterDetail(e),
                )
            }
            if (!validObservation(initialObservation.snapshot)) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.InvalidObservation,
                )
            }
            currentCoroutineContext().ensureActive()

            // Captured once, so the validator sent and the entry compared on NotModified are the
            // same entry.
            var source = cache
            val fetched = try {
                // withTimeout bounds the fetch even if the fetcher ignores timeoutMillis.
                // TimeoutCancellationException is a CancellationException, so its clause must come
                // first or a timeout would escape as cancellation.
                withTimeout(fetchTimeoutMillis) {
                    fetcher.fetch(
                        cachedValidator = source?.validator,
                        maximumBytes = MaximumEnvelopeBytes,
                        timeoutMillis = fetchTimeoutMillis,
                    )
                }
            } catch (e: TimeoutCancellationException) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.FetchTimedOut,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.FetchFailed,
                )
            }

            // Set only for Modified; NotModified leaves it null so the existing entry stays.
            val newCache: CacheEntry?
            val envelope = when (fetched) {
                is GuardedMainnetEnvelopeFetchResult.Modified -> {
                    val envelope = fetched.envelope
                    if (!validValidator(fetched.validator) || envelope.isEmpty()) {
                        return GuardedMainnetRuntimeDecision.blocked(
                            GuardedMainnetRuntimeFailure.InvalidFetchResponse,
                        )
                    }
                    // The size is rechecked here regardless of the maximumBytes hint: 65536 bytes
                    // passes, 65537 is ResponseTooLarge.
                    if (envelope.size > MaximumEnvelopeBytes) {
                        return GuardedMainnetRuntimeDecision.blocked(
                            GuardedMainnetRuntimeFailure.ResponseTooLarge,
                        )
                    }
                    newCache = CacheEntry(
                        validator = fetched.validator,
                        envelope = envelope,
                    )
                    envelope
                }

                is GuardedMainnetEnvelopeFetchResult.NotModified -> {
                    if (!validValidator(fetched.validator)) {
                        return GuardedMainnetRuntimeDecision.blocked(
                            GuardedMainnetRuntimeFailure.InvalidFetchResponse,
                        )
                    }
                    // A local copy allows the smart cast to non-null.
                    val source = source
                    // NotModified is only usable when a cached entry exists and the server echoes
                    // its exact validator. On a first refresh with an empty cache, this always
                    // yields CacheMiss.
                    if (source == null || source.validator != fetched.validator) {
                        return GuardedMainnetRuntimeDecision.blocked(
                            GuardedMainnetRuntimeFailure.CacheMiss,
                        )
                    }
                    newCache = null
                    // Returns a fresh copy of the cached bytes.
                    source.envelope
                }
            }

            currentCoroutineContext().ensureActive()
            // A second observation supplies the verification time, so verification runs at the
            // store's highest observed time rather than the device clock.
            val observedBeforeVerify = try {
                withContext(highWaterDispatcher) { highWaterStore.observe() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.VerificationObservationFailed,
                    highWaterDetail(e),
                )
            }
            if (!validObservation(observedBeforeVerify.snapshot)) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.InvalidObservation,
                )
            }
            currentCoroutineContext().ensureActive()
            // Exceptions thrown by the verifier also map to VerificationRejected, but without a
            // reason detail.
            val verified = try {
                when (
                    val result = verifier.verify(
                        envelopeBytes = envelope,
                        context = context,
                        nowMillis = observedBeforeVerify.snapshot.highestObservedAtMillis,
                    )
                ) {
                    is GuardedMainnetConfigVerificationResult.Accepted -> result.config
                    is GuardedMainnetConfigVerificationResult.Rejected ->
                        return GuardedMainnetRuntimeDecision.blocked(
                            GuardedMainnetRuntimeFailure.VerificationRejected,
                            result.reason.wireValue,
                        )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.VerificationRejected,
                )
            }

            currentCoroutineContext().ensureActive()
            val recorded = try {
                withContext(highWaterDispatcher) { highWaterStore.record(verified) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.RecordFailed,
                    highWaterDetail(e),
                )
            }
            currentCoroutineContext().ensureActive()
            // The record result is checked against the pre-verify observation, not the initial
            // one.
            if (!recordMatches(recorded, verified, observedBeforeVerify.snapshot)) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.RecordMismatch,
                )
            }
            // A fresh read confirms the recorded state actually persisted and was not changed by
            // another writer.
            val finalObservation = try {
                withContext(highWaterDispatcher) { highWaterStore.observe() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.FinalObservationFailed,
                    highWaterDetail(e),
                )
            }
            currentCoroutineContext().ensureActive()
            if (
                !finalObservationMatches(
                    finalObservation,
                    recorded.snapshot,
                    verified,
                )
            ) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.RecordMismatch,
                )
            }
            // Reaching expiry counts as stale: observed 5000 with expiresAt 5000 is blocked, 4999
            // passes.
            if (finalObservation.snapshot.highestObservedAtMillis >= verified.payload.expiresAtMillis) {
                return GuardedMainnetRuntimeDecision.blocked(
                    GuardedMainnetRuntimeFailure.StaleAfterRecord,
                )
            }
            // The cache is replaced only after every check has passed. A rejected envelope and its
            // validator are never reused as the cachedValidator source. A NotModified result leaves
            // the existing entry in place.
            newCache?.let { cache = it }

            // Cannot throw here, because finalObservationMatches already required a non-null mark.
            val currentMark = requireNotNull(finalObservation.snapshot.mark)
            val directive = if (verified.requestsNewFundingEnabled) {
                GuardedMainnetRemoteFundingDirective.RequestNewFunding
            } else {
                GuardedMainnetRemoteFundingDirective.DisableNewFunding
            }
            // Fields come from the stored mark, which markMatches proved equal to the verified
            // config. observedAtMillis and generation come from the final observation.
            val authority = GuardedMainnetRecordedRemoteFundingRequest(
                revision = currentMark.revision,
                directive = directive,
                issuedAtMillis = currentMark.issuedAtMillis,
                expiresAtMillis = currentMark.expiresAtMillis,
                observedAtMillis = finalObservation.snapshot.highestObservedAtMillis,
                highWaterGeneration = finalObservation.snapshot.generation,
                scopeDigest = scopeDigest,
                envelopeDigest = currentMark.envelopeDigest,
                signingKeyId = currentMark.signingKeyId,
                signerPublicKeyDigest = currentMark.signerPublicKeyDigest,
            )
            return GuardedMainnetRuntimeDecision.evaluated(authority)
        } finally {
            // Runs on every path after the lock was taken, including early returns and rethrown
            // cancellation.
            refreshMutex.unlock()
        }
    }

    /**
     * Requires a positive observed time in addition to the shared snapshot contract.
     */
    private fun validObservation(
        snapshot: GuardedMainnetHighWaterSnapshot,
    ): Boolean = snapshot.highestObservedAtMillis > 0L &&
        GuardedMainnetHighWaterContract.validSnapshot(snapshot)

    /**
     * Accepts the record result only if it holds the verified mark and its observed time has not
     * moved backwards. An Unchanged disposition must keep the observed generation, and any other
     * disposition must raise it. For example, from generation 4, Unchanged needs 4 while any other
     * needs 5 or more.
     */
    private fun recordMatches(
        result: GuardedMainnetHighWaterResult,
        verified: VerifiedGuardedMainnetConfig,
        observation: GuardedMainnetHighWaterSnapshot,
    ): Boolean {
        val mark = result.snapshot.mark
        if (
            !markMatches(mark, verified) ||
            result.snapshot.highestObservedAtMillis < observation.highestObservedAtMillis
        ) {
            return false
        }
        return when (result.disposition) {
            GuardedMainnetHighWaterDisposition.Unchanged ->
                result.snapshot.generation == observation.generation
            else ->
                result.snapshot.generation > observation.generation
        }
    }

    /**
     * Applies the same mark, time and generation rule as recordMatches, using the final
     * observation's disposition against the recorded snapshot.
     */
    private fun finalObservationMatches(
        result: GuardedMainnetHighWaterResult,
        snapshot: GuardedMainnetHighWaterSnapshot,
        verified: VerifiedGuardedMainnetConfig,
    ): Boolean {
        val mark = result.snapshot.mark
        if (
            !markMatches(mark, verified) ||
            result.snapshot.highestObservedAtMillis < snapshot.highestObservedAtMillis
        ) {
            return false
        }
        return when (result.disposition) {
            GuardedMainnetHighWaterDisposition.Unchanged ->
                result.snapshot.generation == snapshot.generation
            else ->
                result.snapshot.generation > snapshot.generation
        }
    }

    /**
     * A null mark never matches. The envelope digest is recomputed as SHA-256 of the verified
     * bytes, and every identity and time field must be equal.
     */
    private fun markMatches(
        mark: GuardedMainnetHighWaterMark?,
        verified: VerifiedGuardedMainnetConfig,
    ): Boolean {
        val value = mark ?: return false
        return value.revision == verified.revision &&
            value.envelopeDigest.contentEquals(
                MessageDigest.getInstance("SHA-256").digest(verified.envelopeBytes),
            ) &&
            value.signingKeyId == verified.keyId &&
            value.signerPublicKeyDigest.contentEquals(verified.signerPublicKeyDigest) &&
            value.issuedAtMillis == verified.payload.issuedAtMillis &&
            value.expiresAtMillis == verified.payload.expiresAtMillis
    }

    /**
     * Accepts 1 to 128 UTF-8 bytes made only of ASCII letters, digits and the characters - . : _
     * in the list below. Any non-ASCII character encodes to bytes of 0x80 or more and fails. For
     * example, "v1:a_b" passes, while "a b" fails on the space.
     */
    private fun validValidator(value: String): Boolean {
        val bytes = value.encodeToByteArray()
        if (bytes.isEmpty() || bytes.size > MaximumValidatorBytes) return false
        return bytes.all { byte ->
            val unsigned = byte.toInt() and 0xff
            unsigned in ('0'.code..'9'.code) ||
                unsigned in ('A'.code..'Z'.code) ||
                unsigned in ('a'.code..'z'.code) ||
                unsigned in listOf('-'.code, '.'.code, ':'.code, '_'.code)
        }
    }

    /**
     * Only high-water exceptions carry a detail; other failures report none.
     */
    private fun highWaterDetail(error: Exception): String? =
        (error as? GuardedMainnetHighWaterException)?.reason?.wireValue

    /**
     * The constructor copies the envelope and each read returns a new copy, so neither the fetch
     * result nor any reader can change the stored bytes.
     */
    private class CacheEntry(
        val validator: String,
        envelope: ByteArray,
    ) {
        private val storedEnvelope = envelope.copyOf()
        val envelope: ByteArray get() = storedEnvelope.copyOf()
    }

    companion object {
        /**
         * Passed to the fetcher as a hint and also enforced on Modified bodies.
         */
        const val MaximumEnvelopeBytes: Int = 65536
        /**
         * Upper bound, in encoded bytes, for validators accepted by validValidator.
         */
        const val MaximumValidatorBytes: Int = 128
        /**
         * Default and upper bound for fetchTimeoutMillis, checked in init.
         */
        const val MaximumFetchTimeoutMillis: Long = 10_000L
    }
}
