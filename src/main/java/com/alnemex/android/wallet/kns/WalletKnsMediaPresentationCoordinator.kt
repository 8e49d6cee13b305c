/*
 * Serves verified profile media for a handle through one mutex-guarded load pipeline. Each load
 * canonicalizes the handle, checks the feature gate and current owner, returns a live cache hit if
 * one exists, and otherwise reads the upload journal, revalidates the provider receipt, observes
 * the live profile field and loads the bitmap, validating each result. After every suspending
 * external call it rereads gate and owner, and a change or identity failure clears the whole
 * cache. Cache, byte total, access counter and last owner change only under the mutex, and
 * successful loads enter a small LRU cache bounded by entry count, bytes and time.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Returns the sum, or null when it would exceed Long.MAX_VALUE; exact for the positive constants
 * it is called with here, e.g. Long.MAX_VALUE - 1_000 plus 5_000 gives null.
 */
private fun Long.safeAdd(other: Long): Long? {
    if (this > Long.MAX_VALUE - other) return null
    return this + other
}

/**
 * Always throws; the Nothing type lets it end elvis fallbacks and if branches.
 */
private fun presentationFail(
    failure: WalletKnsMediaPresentationFailure
): Nothing = throw WalletKnsMediaPresentationException(failure)

class WalletKnsMediaPresentationCoordinator(
    private val gate: WalletKnsMediaPresentationGate = WalletKnsMediaPresentationGate.Disabled,
    private val ownerProvider: WalletKnsMediaPresentationOwnerProvider,
    private val journal: WalletKnsMediaPresentationJournalInspector,
    private val referenceRevalidator: WalletKnsAcceptedMediaReferenceRevalidator,
    private val profileObserver: WalletKnsProfileFieldObserver,
    private val mediaLoader: WalletKnsMediaPresentationLoader,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    // Serializes load, invalidateSession and cacheMetrics, so the cache fields below are only
    // touched by one call at a time.
    private val mutex = Mutex()
    // Holds at most MaximumCacheEntries entries once insertCache returns, so the linear scans over
    // it stay short.
    private val cache = mutableListOf<CacheEntry>()
    // Sum of retainedBytes over cache; every add and removal adjusts it, and purgeAll resets it to
    // zero.
    private var retainedCacheBytes = 0
    // Last value handed out by nextAccessSequence; a higher value means more recently used.
    private var accessSequence = 0L
    // Owner seen by the previous load; a different valid owner on the next load clears the cache.
    private var lastOwner: WalletKnsResolvedOwner? = null

    suspend fun load(handle: String): WalletKnsPresentedMedia = mutex.withLock {
        // Only canonical lowercase UUID handles are accepted.
        val canonicalHandle = runCatching { UUID.fromString(handle).toString() }
            .getOrNull()
            ?.lowercase(Locale.US)
        // Example: an uppercase UUID or a short form such as 1-2-3-4-5 parses but prints
        // differently, and unparseable text gives null; all of these fail here.
        if (canonicalHandle != handle) {
            presentationFail(WalletKnsMediaPresentationFailure.InvalidHandle)
        }
        // The gate is checked before the owner lookup, so a disabled feature fails without calling
        // the owner provider and clears the cache.
        requireGate()
        val owner = prepareCurrentOwner()
        val now = nowMillis()
        // A non-positive clock reading clears cache and session owner and fails as InvalidJournal
        // before any journal read.
        if (now <= 0L) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.InvalidJournal)
        }
        // Expired entries go first, so retainedCacheBytes counts only live entries before a hit or
        // insert.
        purgeExpired(now)
        // A hit returns without journal, provider or profile checks; only gate, owner and expiry
        // guard it, and expiry is at most MaximumObservationAgeMillis after the original load.
        cachedMedia(handle, owner, now)?.let { return@withLock it }

        // A missing record and any thrown exception both end as InvalidJournal; the exception
        // presentationFail throws inside the try is caught and raised again the same way.
        val record = try {
            journal.inspectPresentationMedia(handle)
                ?: presentationFail(WalletKnsMediaPresentationFailure.InvalidJournal)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            presentationFail(WalletKnsMediaPresentationFailure.InvalidJournal)
        }
        validateJournal(record, handle, owner, now)
        // The journal read suspended, so gate and owner are checked again before the record is
        // used further.
        requireUnchangedContext(owner)

        val providerVerification = try {
            referenceRevalidator.revalidateAcceptedReference(record, now)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            presentationFail(WalletKnsMediaPresentationFailure.ProviderRevalidationFailed)
        }
        validateReceipt(providerVerification, record, owner)
        requireUnchangedContext(owner)

        // Fresh clock for the observation window; a reading earlier than now means the clock went
        // backwards, which clears cache and owner and fails as ContextChanged.
        val observationNow = nowMillis()
        if (observationNow < now) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.ContextChanged)
        }
        // notBeforeMillis is this reading, so validateObservation rejects any observation made
        // before this point.
        val observationRequest = WalletKnsProfileFieldObservationRequest(
            ownerRoute = owner.binding.route,
            identitySequence = owner.identitySequence,
            assetId = record.descriptor.assetId,
            fieldKey = record.descriptor.kind.profileFieldKey,
            expectedUrl = providerVerification.reference.imageUrl,
            notBeforeMillis = observationNow
        )
        val observation = try {
            profileObserver.observeProfileField(observationRequest)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            presentationFail(WalletKnsMediaPresentationFailure.ProfileReadFailed)
        }
        // The clock is read after the observer returns, so the age limit also covers the time the
        // observer call took.
        validateObservation(
            observation = observation,
            request = observationRequest,
            expectedReferenceSha256 = providerVerification.reference.referenceSha256,
            currentTimeMillis = nowMillis()
        )
        requireUnchangedContext(owner)

        // The loader receives the verified receipt; its result is validated only after the context
        // check, so a changed owner fails as ContextChanged first.
        val media = try {
            mediaLoader.loadPresentationMedia(handle, providerVerification)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            presentationFail(WalletKnsMediaPresentationFailure.MediaLoadFailed)
        }
        requireUnchangedContext(owner)
        validateMedia(media, record, providerVerification)
        // Example: load began at now=1_000 with retainedUntil=1_040; loadedAt 1_050 fails as
        // InvalidMedia, and loadedAt 900 fails because the clock went backwards.
        val loadedAt = nowMillis()
        if (loadedAt < now ||
            loadedAt >= record.status.retainedUntilMillis
        ) {
            presentationFail(WalletKnsMediaPresentationFailure.InvalidMedia)
        }
        // The cache lifetime counts from loadedAt, when the media arrived.
        insertCache(
            handle = handle,
            owner = owner,
            referenceSha256 = providerVerification.reference.referenceSha256,
            media = media,
            journalRetainedUntilMillis = record.status.retainedUntilMillis,
            now = loadedAt
        )
        media
    }

    // Clears every cache entry and forgets the last owner.
    suspend fun invalidateSession() = mutex.withLock { purgeAll(clearOwner = true) }

    // Reads count and byte total under the mutex, so the two agree with each other.
    suspend fun cacheMetrics(): WalletKnsMediaPresentationCacheMetrics = mutex.withLock {
        WalletKnsMediaPresentationCacheMetrics(cache.size, retainedCacheBytes)
    }

    private fun requireGate() {
        if (!gate.isPresentationEnabled()) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.FeatureDisabled)
        }
    }

    // A fetch failure or an owner that is not a valid presentation owner clears cache and owner
    // and fails as IdentityUnavailable. A valid owner that differs from lastOwner clears the
    // cache, so one owner's entries are never served to another; the new owner is then recorded.
    private suspend fun prepareCurrentOwner(): WalletKnsResolvedOwner {
        val owner = try {
            ownerProvider.currentCommunicationOwner()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.IdentityUnavailable)
        }
        if (!owner.isPresentationOwner()) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.IdentityUnavailable)
        }
        if (lastOwner != null && lastOwner != owner) purgeAll(clearOwner = false)
        lastOwner = owner
        return owner
    }

    // Rechecks gate and owner after a suspending step; unlike prepareCurrentOwner, an invalid or
    // different owner fails as ContextChanged, and every failure here clears cache and owner.
    private suspend fun requireUnchangedContext(expectedOwner: WalletKnsResolvedOwner) {
        if (!gate.isPresentationEnabled()) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.FeatureDisabled)
        }
        val currentOwner = try {
            ownerProvider.currentCommunicationOwner()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.IdentityUnavailable)
        }
        if (!currentOwner.isPresentationOwner() || currentOwner != expectedOwner) {
            purgeAll(clearOwner = true)
            presentationFail(WalletKnsMediaPresentationFailure.ContextChanged)
        }
        lastOwner = currentOwner
    }

    // A presentation owner is bound in CommunicationIdentity mode, has a non-negative identity
    // sequence and a route WalletKnsRouteValidator accepts as communication.
    private fun WalletKnsResolvedOwner.isPresentationOwner(): Boolean =
        binding.mode == WalletKnsOwnerBindingMode.CommunicationIdentity &&
            identitySequence >= 0 &&
            WalletKnsRouteValidator.isCommunication(binding.route)

    // Fails as InvalidJournal unless the record is a Completed upload for this handle, updated
    // within (0, now], still retained at now, with copied fields equal to its descriptor, owner
    // equal to the current owner, provider origin equal to the revalidator's, all receipt fields
    // present, and a kind mapped to the avatar or banner field.
    private fun validateJournal(
        record: WalletKnsMediaUploadJournalRecord,
        handle: String,
        owner: WalletKnsResolvedOwner,
        now: Long
    ) {
        // Any exception from validateStatic counts as an invalid descriptor instead of escaping.
        val descriptorIsStatic = runCatching { record.descriptor.validateStatic() }.isSuccess
        if (!descriptorIsStatic ||
            record.status.handle != handle ||
            record.status.state != WalletKnsMediaUploadJournalState.Completed ||
            record.status.updatedAtMillis <= 0 ||
            record.status.updatedAtMillis > now ||
            now >= record.status.retainedUntilMillis ||
            record.descriptorSha256 != record.descriptor.descriptorSha256() ||
            record.descriptorCreatedAtMillis != record.descriptor.createdAtMillis ||
            record.descriptorExpiresAtMillis != record.descriptor.expiresAtMillis ||
            record.requestId != record.descriptor.requestId ||
            record.mediaSha256 != record.descriptor.mediaSha256 ||
            record.width != record.descriptor.width ||
            record.height != record.descriptor.height ||
            record.byteCount != record.descriptor.byteCount ||
            record.ownerRoute != owner.binding.route ||
            record.ownerRoute != record.descriptor.ownerRoute ||
            record.identitySequence != owner.identitySequence ||
            record.identitySequence != record.descriptor.identitySequence ||
            record.providerOrigin != referenceRevalidator.providerOrigin ||
            record.providerReceiptId == null ||
            record.providerProofSha256 == null ||
            record.acceptedAtMillis == null ||
            record.immutableMediaUrl == null ||
            record.descriptor.kind.profileFieldKey !in setOf(
                KnsProfileFieldKey.AvatarUrl,
                KnsProfileFieldKey.BannerUrl
            )
        ) {
            presentationFail(WalletKnsMediaPresentationFailure.InvalidJournal)
        }
    }

    // Ties the revalidated receipt to the journal: same origin, idempotency id, descriptor and
    // media hashes and immutable URL, plus a reference matching this owner, asset, field and URL;
    // any mismatch fails as ProviderRevalidationFailed.
    private fun validateReceipt(
        receipt: WalletKnsImageProviderReceiptVerification,
        record: WalletKnsMediaUploadJournalRecord,
        owner: WalletKnsResolvedOwner
    ) {
        // validateJournal already rejected a null URL; the elvis only makes the type non-null.
        val immutableUrl = record.immutableMediaUrl
            ?: presentationFail(WalletKnsMediaPresentationFailure.InvalidJournal)
        if (receipt.providerOrigin != referenceRevalidator.providerOrigin ||
            receipt.providerOrigin != record.providerOrigin ||
            receipt.providerIdempotencyId != record.providerIdempotencyId ||
            receipt.uploadResponse.descriptorSha256 != record.descriptorSha256 ||
            receipt.uploadResponse.mediaSha256 != record.mediaSha256 ||
            receipt.uploadResponse.imageUrl != immutableUrl ||
            !receipt.reference.matchesProfileFieldUpdate(
                ownerRoute = owner.binding.route,
                identitySequence = owner.identitySequence,
                assetId = record.descriptor.assetId,
                fieldKey = record.descriptor.kind.profileFieldKey,
                imageUrl = immutableUrl
            )
        ) {
            presentationFail(WalletKnsMediaPresentationFailure.ProviderRevalidationFailed)
        }
    }

    private fun validateObservation(
        observation: WalletKnsProfileFieldObservation,
        request: WalletKnsProfileFieldObservationRequest,
        expectedReferenceSha256: String,
        currentTimeMillis: Long
    ) {
        // The observation must come from the observer's own evidence source, on the owner's
        // network, for profile reads, with isTrusted set; otherwise it fails as
        // UntrustedObservation.
        val source = profileObserver.profileEvidenceSource
        if (observation.evidenceSource != source ||
            source.network != request.ownerRoute.network ||
            source.purpose != WalletKnsEvidencePurpose.ProfileRead ||
            !source.isTrusted
        ) {
            presentationFail(WalletKnsMediaPresentationFailure.UntrustedObservation)
        }
        // The upper bound allows MaximumFutureSkewMillis of clock skew; if that sum overflows, the
        // check fails as ProfileMismatch.
        val latestObservationTime = currentTimeMillis.safeAdd(MaximumFutureSkewMillis)
            ?: presentationFail(WalletKnsMediaPresentationFailure.ProfileMismatch)
        // Example with notBefore=100_000 and current=140_000: observedAt 99_000 is too early,
        // 146_000 is past the 145_000 skew bound, and 100_000 is 40_000 old, over the 30_000 age
        // limit. A null referenceSha256 passes; a present one must match.
        if (currentTimeMillis <= 0 ||
            observation.observedAtMillis < request.notBeforeMillis ||
            observation.observedAtMillis > latestObservationTime ||
            (observation.observedAtMillis <= currentTimeMillis &&
                currentTimeMillis - observation.observedAtMillis > MaximumObservationAgeMillis) ||
            observation.ownerRoute != request.ownerRoute ||
            observation.identitySequence != request.identitySequence ||
            observation.assetId != request.assetId ||
            observation.fieldKey != request.fieldKey ||
            observation.value != request.expectedUrl ||
            (observation.referenceSha256 != null &&
                observation.referenceSha256 != expectedReferenceSha256)
        ) {
            presentationFail(WalletKnsMediaPresentationFailure.ProfileMismatch)
        }
    }

    // Requires an unrecycled bitmap whose kind, reported and actual dimensions and both hashes
    // equal the journal and receipt values; otherwise InvalidMedia.
    private fun validateMedia(
        media: WalletKnsPresentedMedia,
        record: WalletKnsMediaUploadJournalRecord,
        receipt: WalletKnsImageProviderReceiptVerification
    ) {
        if (media.bitmap.isRecycled ||
            media.kind != record.descriptor.kind ||
            media.width != record.width ||
            media.height != record.height ||
            media.bitmap.width != record.width ||
            media.bitmap.height != record.height ||
            media.mediaSha256 != record.mediaSha256 ||
            media.referenceSha256 != receipt.reference.referenceSha256
        ) {
            presentationFail(WalletKnsMediaPresentationFailure.InvalidMedia)
        }
    }

    // Finds a live entry for this handle and owner; a hit gets a new access sequence, making it
    // the most recently used.
    private fun cachedMedia(
        handle: String,
        owner: WalletKnsResolvedOwner,
        now: Long
    ): WalletKnsPresentedMedia? = cache.firstOrNull {
        it.handle == handle && it.owner == owner && now < it.expiresAtMillis
    }?.also { it.accessSequence = nextAccessSequence() }?.media

    // Caches media for at most MaximumObservationAgeMillis and never past journal retention; it
    // returns without caching when the lifetime overflows, the byte size cannot be measured or
    // lies outside 1..MaximumCacheBytes, or the entry would already be expired.
    private fun insertCache(
        handle: String,
        owner: WalletKnsResolvedOwner,
        referenceSha256: String,
        media: WalletKnsPresentedMedia,
        journalRetainedUntilMillis: Long,
        now: Long
    ) {
        val liveCacheUntil = now.safeAdd(MaximumObservationAgeMillis) ?: return
        // Example: loadedAt=1_000_000 with retainedUntil=1_010_000 gives min(1_030_000, 1_010_000)
        // = 1_010_000.
        val expiresAt = minOf(liveCacheUntil, journalRetainedUntilMillis)
        // allocationByteCount is tried first; if it throws, rowBytes times height is used, and a
        // product above Int.MAX_VALUE skips caching.
        val retainedBytes = runCatching { media.bitmap.allocationByteCount }.getOrElse {
            val byteCount = media.bitmap.rowBytes.toLong() * media.bitmap.height.toLong()
            if (byteCount > Int.MAX_VALUE) return
            byteCount.toInt()
        }
        // Example: a 2048 x 2049 ARGB_8888 bitmap needs at least 16_785_408 bytes, above the
        // 16_777_216 limit, so it is never cached.
        if (retainedBytes !in 1..MaximumCacheBytes || expiresAt <= now) {
            return
        }
        // Replaces an older entry for the same handle and owner, so its bytes are not counted
        // twice.
        removeEntries { it.handle == handle && it.owner == owner }
        cache += CacheEntry(
            handle = handle,
            owner = owner,
            referenceSha256 = referenceSha256,
            media = media,
            expiresAtMillis = expiresAt,
            retainedBytes = retainedBytes,
            accessSequence = nextAccessSequence()
        )
        retainedCacheBytes += retainedBytes
        // Evict least recently used entries until both limits hold.
        while (cache.size > MaximumCacheEntries || retainedCacheBytes > MaximumCacheBytes) {
            // The new entry has the highest sequence and fits the byte limit alone, so older
            // entries are evicted first and it always survives the loop.
            val eviction = cache.minByOrNull { it.accessSequence } ?: return
            retainedCacheBytes -= eviction.retainedBytes
            cache.remove(eviction)
        }
    }

    // Removes entries with expiry at or before now, matching cachedMedia's strict now <
    // expiresAtMillis.
    private fun purgeExpired(now: Long) = removeEntries { now >= it.expiresAtMillis }

    // Removes through the iterator and subtracts each removed entry's bytes, keeping
    // retainedCacheBytes equal to the sum over cache.
    private fun removeEntries(predicate: (CacheEntry) -> Boolean) {
        val iterator = cache.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (predicate(entry)) {
                retainedCacheBytes -= entry.retainedBytes
                iterator.remove()
            }
        }
    }

    // clearOwner=false is used only when prepareCurrentOwner stores a new owner right after.
    private fun purgeAll(clearOwner: Boolean) {
        cache.clear()
        retainedCacheBytes = 0
        if (clearOwner) lastOwner = null
    }

    // Example: with accessSequence at Long.MAX_VALUE and entries at 7, 9 and Long.MAX_VALUE, they
    // become 0, 1 and 2 and this call returns 3.
    private fun nextAccessSequence(): Long {
        if (accessSequence == Long.MAX_VALUE) {
            // Renumber entries in their current order so the counter can restart.
            cache.sortedBy { it.accessSequence }.forEachIndexed { index, entry ->
                entry.accessSequence = index.toLong()
            }
            accessSequence = cache.size.toLong()
        } else {
            accessSequence += 1
        }
        return accessSequence
    }

    // accessSequence is mutable so a hit refreshes recency without replacing the entry.
    private data class CacheEntry(
        val handle: String,
        val owner: WalletKnsResolvedOwner,
        val referenceSha256: String,
        val media: WalletKnsPresentedMedia,
        val expiresAtMillis: Long,
        val retainedBytes: Int,
        var accessSequence: Long
    )

    companion object {
        const val CacheTtlMillis: Long = 30_000L
        /**
         * Equals CacheTtlMillis and serves both as the observation age limit and as the cache
         * lifetime in insertCache.
         */
        const val MaximumObservationAgeMillis: Long = CacheTtlMillis
        const val MaximumFutureSkewMillis: Long = 5_000L
        const val MaximumCacheEntries: Int = 4
        /**
         * 16 MiB in total, which is also the largest single bitmap insertCache accepts.
         */
        const val MaximumCacheBytes: Int = 16 * 1024 * 1024
    }

    // Prints no dependencies and no cache state.
    override fun toString(): String = "WalletKnsMediaPresentationCoordinator(configuration=[redacted])"
}
