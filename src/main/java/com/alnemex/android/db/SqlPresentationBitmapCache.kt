/*
 * Caches decoded bitmaps in front of per-family retained caches, keyed by scope, surface and
 * identity. A decode request first checks the exact key in the decoded tier and in the retained
 * tier of the surface's family. It then tries a same-family surface with a larger pixel limit and
 * scales that bitmap down, and only then decodes the bytes with a power-of-two sample size. Every
 * cache read and write runs under one lock, and each LRU keeps a mirror map, updated by eviction
 * callbacks, so peeks can read without touching recency. Callers may wrap each locked step in a
 * gate that can decline to run it, and an optional hook runs between decoding and commit.
 */
package com.alnemex.android.db

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

/**
 * Two-tier bitmap cache for presentation surfaces: a decoded tier in front of
 * retained media and avatar tiers.
 *
 * Tier sizes are KiB of allocation bytes (`Bitmap.getAllocationByteCount()`), not
 * encoded bytes. Entries are keyed by scope namespace and generation, surface and
 * identity, so bumping a scope's generation makes older entries unreachable.
 */
class SqlPresentationBitmapCache(
    decodedCacheKib: Int = 16_384,
    retainedMediaCacheKib: Int = 32_768,
    retainedAvatarCacheKib: Int = 8_192,
    private val beforeDecodedCandidateCommit: ((SqlPresentationBitmapCacheScope) -> Unit)? = null,
) {
    /**
     * Guards all three LRUs and their peek maps; every mutation happens under it, so the
     * entryRemoved callbacks that edit the peek maps also run while it is held.
     */
    private val lock = Any()
    /**
     * Peek maps mirror each LRU's live contents so lookups with touch = false can read an entry
     * without moving it in the LRU order.
     */
    private val decodedPeekIndex = LinkedHashMap<String, Bitmap>()
    private val retainedMediaPeekIndex = LinkedHashMap<String, Bitmap>()
    private val retainedAvatarPeekIndex = LinkedHashMap<String, Bitmap>()
    private val decoded = bitmapLru(decodedCacheKib, decodedPeekIndex)
    private val retainedMedia = bitmapLru(retainedMediaCacheKib, retainedMediaPeekIndex)
    private val retainedAvatars = bitmapLru(retainedAvatarCacheKib, retainedAvatarPeekIndex)
    /**
     * The pressure budget never exceeds the configured size: with the default 32 768 KiB media
     * tier, trimming keeps at most 16 384 KiB.
     */
    private val pressureRetainedMediaCacheKib = minOf(retainedMediaCacheKib, maximumPressureRetainedMediaCacheKib)
    private val pressureRetainedAvatarCacheKib = minOf(retainedAvatarCacheKib, maximumPressureRetainedAvatarCacheKib)
    /**
     * For each surface, lists that surface first, then every surface of the same family with a
     * larger pixel limit in ascending order. With same-family limits 128, 256 and 512, a request
     * for 256 checks 256 and then 512, so the smallest bitmap that can be scaled down is
     * preferred.
     */
    private val retainedSurfaceCandidates =
        SqlPresentationBitmapSurface.entries.associateWith { surface ->
            listOf(surface) + SqlPresentationBitmapSurface.entries
                .filter { candidate ->
                    candidate.family == surface.family && candidate.maximumPixelSize > surface.maximumPixelSize
                }
                .sortedBy { candidate -> candidate.maximumPixelSize }
        }

    /**
     * Each tier budget must be positive.
     */
    init {
        require(decodedCacheKib > 0)
        require(retainedMediaCacheKib > 0)
        require(retainedAvatarCacheKib > 0)
    }

    /**
     * Unscoped convenience overload whose gate always runs the block.
     */
    fun decode(
        identity: String,
        bytes: ByteArray?,
        surface: SqlPresentationBitmapSurface,
    ): SqlCompactBitmap? = decode(identity, bytes, surface, SqlPresentationBitmapCacheScope.Unscoped) { block -> block() }

    fun decode(
        identity: String,
        bytes: ByteArray?,
        surface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
        accessIfCurrent: (() -> SqlCompactBitmap?) -> SqlCompactBitmap?,
    ): SqlCompactBitmap? {
        // A blank or whitespace-only identity yields null, and the trimmed value is what goes into
        // the key.
        val exactIdentity = identity.trim().takeIf(String::isNotEmpty) ?: return null
        // Null, empty or over-1 MiB bytes yield null before any lookup, so a cached bitmap is not
        // returned without acceptable bytes.
        val compactBytes = bytes
            ?.takeIf { candidate -> candidate.isNotEmpty() && candidate.size <= maximumCompactBlobBytes }
            ?: return null
        val exactKey = cacheKey(exactIdentity, surface, scope)
        // First pass: the exact key only. A hit in the retained tier is copied into the decoded
        // tier. A null from the gate is treated like a miss, and the method continues.
        accessIfCurrent {
            synchronized(lock) {
                decoded.get(exactKey)?.let { bitmap ->
                    return@accessIfCurrent SqlCompactBitmap(exactIdentity, bitmap, surface)
                }
                retainedCache(surface).get(exactKey)?.let { bitmap ->
                    putBitmap(decoded, decodedPeekIndex, exactKey, bitmap)
                    return@accessIfCurrent SqlCompactBitmap(exactIdentity, bitmap, surface)
                }
                null
            }
        }?.let { return it }
        // Second pass walks the surface candidates with recency updates, so a bitmap cached for a
        // larger surface can be reused.
        accessIfCurrent { synchronized(lock) { retainedLocked(exactIdentity, surface, scope, touch = true) } }
            ?.let { retained ->
                if (retained.surface == surface) return retained
                // A larger cached bitmap is scaled to the requested limit and committed under the
                // requested key instead of decoding the bytes again.
                return scaleAndCommitSurfaceFallback(retained, surface, scope, accessIfCurrent)
            }
        // Reached only when no tier holds the exact surface or a larger one for this identity and
        // scope.
        return decodeAndCommitExact(exactIdentity, compactBytes, surface, scope, accessIfCurrent)
    }

    private fun decodeAndCommitExact(
        exactIdentity: String,
        compactBytes: ByteArray,
        surface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
        accessIfCurrent: (() -> SqlCompactBitmap?) -> SqlCompactBitmap?,
    ): SqlCompactBitmap? {
        val exactKey = cacheKey(exactIdentity, surface, scope)
        // Decoding runs outside the lock, so another caller may commit the same key meanwhile; the
        // locked block below checks for that.
        val decodedBitmap = decodeCompactBitmap(
            compactBytes = compactBytes,
            maximumPixelSize = surface.maximumPixelSize,
        ) ?: return null
        try {
            // If the hook throws, the new bitmap is recycled because nothing else holds it, and
            // the error propagates to the caller.
            beforeDecodedCandidateCommit?.invoke(scope)
        } catch (error: Throwable) {
            if (!decodedBitmap.isRecycled) decodedBitmap.recycle()
            throw error
        }
        val committed = accessIfCurrent {
            synchronized(lock) {
                // If another caller committed this key first, its bitmap is returned and the
                // freshly decoded one is recycled unless it is the same object.
                decoded.get(exactKey)?.let { raced ->
                    if (decodedBitmap !== raced && !decodedBitmap.isRecycled) decodedBitmap.recycle()
                    return@accessIfCurrent SqlCompactBitmap(exactIdentity, raced, surface)
                }
                retainedCache(surface).get(exactKey)?.let { raced ->
                    if (decodedBitmap !== raced && !decodedBitmap.isRecycled) decodedBitmap.recycle()
                    putBitmap(decoded, decodedPeekIndex, exactKey, raced)
                    return@accessIfCurrent SqlCompactBitmap(exactIdentity, raced, surface)
                }
                // A new bitmap is stored in both the decoded tier and the family's retained tier,
                // so clearing the decoded tier still leaves it retrievable.
                putBitmap(decoded, decodedPeekIndex, exactKey, decodedBitmap)
                putBitmap(retainedCache(surface), retainedPeekIndex(surface), exactKey, decodedBitmap)
                SqlCompactBitmap(exactIdentity, decodedBitmap, surface)
            }
        }
        // A null result means the gate declined to run the commit, so the unstored bitmap is
        // recycled.
        if (committed == null && !decodedBitmap.isRecycled) decodedBitmap.recycle()
        return committed
    }

    private fun scaleAndCommitSurfaceFallback(
        fallback: SqlCompactBitmap,
        requestedSurface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
        accessIfCurrent: (() -> SqlCompactBitmap?) -> SqlCompactBitmap?,
    ): SqlCompactBitmap? {
        val source = fallback.bitmap
        // The scale is capped at 1, so a bitmap is never enlarged. Example: a 1024×512 source for
        // a 256 limit gives 0.25, so 256×128.
        val scale = minOf(
            1f,
            requestedSurface.maximumPixelSize.toFloat() / maxOf(source.width, source.height),
        )
        // createScaledBitmap can return the source itself when the size is unchanged, which is why
        // every recycle below first checks that scaled is not source.
        val scaled = Bitmap.createScaledBitmap(
            source,
            maxOf(1, (source.width * scale).toInt()),
            maxOf(1, (source.height * scale).toInt()),
            true,
        )
        try {
            beforeDecodedCandidateCommit?.invoke(scope)
        } catch (error: Throwable) {
            if (scaled !== source && !scaled.isRecycled) scaled.recycle()
            throw error
        }
        // The scaled result is stored under the requested surface's key, not the fallback's key,
        // so the next request for this surface hits the first pass.
        val requestedKey = cacheKey(fallback.identity, requestedSurface, scope)
        val committed = accessIfCurrent {
            synchronized(lock) {
                decoded.get(requestedKey)?.let { raced ->
                    if (scaled !== source && scaled !== raced && !scaled.isRecycled) scaled.recycle()
                    return@accessIfCurrent SqlCompactBitmap(fallback.identity, raced, requestedSurface)
                }
                retainedCache(requestedSurface).get(requestedKey)?.let { raced ->
                    if (scaled !== source && scaled !== raced && !scaled.isRecycled) scaled.recycle()
                    putBitmap(decoded, decodedPeekIndex, requestedKey, raced)
                    return@accessIfCurrent SqlCompactBitmap(fallback.identity, raced, requestedSurface)
                }
                putBitmap(decoded, decodedPeekIndex, requestedKey, scaled)
                putBitmap(retainedCache(requestedSurface), retainedPeekIndex(requestedSurface), requestedKey, scaled)
                SqlCompactBitmap(fallback.identity, scaled, requestedSurface)
            }
        }
        if (committed == null && scaled !== source && !scaled.isRecycled) scaled.recycle()
        return committed
    }

    /**
     * Unscoped, ungated overload of the lookup that may scale a larger cached bitmap.
     */
    fun retained(identity: String?, surface: SqlPresentationBitmapSurface): SqlCompactBitmap? =
        retained(identity, surface, SqlPresentationBitmapCacheScope.Unscoped) { block -> block() }

    fun retained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
    ): SqlCompactBitmap? = retained(identity, surface, scope) { block -> block() }

    /**
     * Like decode without the bytes: it can return an exact or scaled cached bitmap but never
     * decodes, so a miss returns null.
     */
    fun retained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
        accessIfCurrent: (() -> SqlCompactBitmap?) -> SqlCompactBitmap?,
    ): SqlCompactBitmap? = identity
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { exactIdentity ->
            accessIfCurrent {
                synchronized(lock) { retainedLocked(exactIdentity, surface, scope, touch = true) }
            }?.let { retained ->
                if (retained.surface == surface) retained
                else scaleAndCommitSurfaceFallback(retained, surface, scope, accessIfCurrent)
            }
        }

    fun peekRetained(identity: String?, surface: SqlPresentationBitmapSurface): SqlCompactBitmap? =
        peekRetained(identity, surface, SqlPresentationBitmapCacheScope.Unscoped) { block -> block() }

    fun peekRetained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
    ): SqlCompactBitmap? = peekRetained(identity, surface, scope) { block -> block() }

    /**
     * Reads the peek maps only: no LRU recency change, no promotion into the decoded tier and no
     * scaling. The result may therefore carry a larger surface than requested.
     */
    fun peekRetained(
        identity: String?,
        surface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
        accessIfCurrent: (() -> SqlCompactBitmap?) -> SqlCompactBitmap?,
    ): SqlCompactBitmap? = identity
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { exactIdentity ->
            accessIfCurrent {
                synchronized(lock) { retainedLocked(exactIdentity, surface, scope, touch = false) }
            }
        }

    /**
     * Retained tiers are untouched, so later touching lookups refill the decoded tier by
     * promotion.
     */
    fun clearDecodedTier() {
        synchronized(lock) {
            decoded.evictAll()
        }
    }

    /**
     * Memory pressure drops the decoded tier and trims the retained tiers to their
     * pressure budgets, keeping the most recently used entries, instead of clearing them.
     */
    fun trimForMemoryPressure() {
        // evictAll and trimToSize call entryRemoved for each dropped entry, which keeps the peek
        // maps in step.
        synchronized(lock) {
            decoded.evictAll()
            retainedMedia.trimToSize(pressureRetainedMediaCacheKib)
            retainedAvatars.trimToSize(pressureRetainedAvatarCacheKib)
        }
    }

    /**
     * Empties every tier; the peek maps are cleared by the eviction callbacks.
     */
    fun clearAll() {
        synchronized(lock) {
            decoded.evictAll()
            retainedMedia.evictAll()
            retainedAvatars.evictAll()
        }
    }

    internal fun evictDecodedTierForTesting() = clearDecodedTier()

    /**
     * Generation-free identity built from the byte length and content hash.
     */
    fun fallbackIdentity(
        prefix: String,
        bytes: ByteArray,
    ): String = "$prefix:${bytes.size}:${bytes.contentHashCode()}"

    /**
     * Media and avatar surfaces get separate budgets, so one family cannot evict the other's
     * retained entries.
     */
    private fun retainedCache(surface: SqlPresentationBitmapSurface): LruCache<String, Bitmap> =
        when (surface.family) {
            SqlPresentationBitmapFamily.Media -> retainedMedia
            SqlPresentationBitmapFamily.Avatar -> retainedAvatars
        }

    private fun retainedPeekIndex(surface: SqlPresentationBitmapSurface): MutableMap<String, Bitmap> =
        when (surface.family) {
            SqlPresentationBitmapFamily.Media -> retainedMediaPeekIndex
            SqlPresentationBitmapFamily.Avatar -> retainedAvatarPeekIndex
        }

    /**
     * Returns the first candidate surface with a hit, checking the decoded tier before the
     * retained tier for each. With touch = true, the LRU reads update recency and a retained hit
     * is copied into the decoded tier; with touch = false only the peek maps are read.
     */
    private fun retainedLocked(
        exactIdentity: String,
        requestedSurface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
        touch: Boolean,
    ): SqlCompactBitmap? = retainedSurfaceCandidates.getValue(requestedSurface).firstNotNullOfOrNull { surface ->
        val exactKey = cacheKey(exactIdentity, surface, scope)
        (if (touch) decoded.get(exactKey) else decodedPeekIndex[exactKey])
            ?.let { bitmap -> SqlCompactBitmap(exactIdentity, bitmap, surface) }
            ?: (if (touch) retainedCache(surface).get(exactKey) else retainedPeekIndex(surface)[exactKey])
                ?.let { bitmap ->
                    if (touch) {
                        putBitmap(decoded, decodedPeekIndex, exactKey, bitmap)
                    }
                    SqlCompactBitmap(exactIdentity, bitmap, surface)
                }
    }

    /**
     * The scope namespace and generation lead the key, so entries from an older generation no
     * longer match any key built for the current one. Identity is last, so colons inside it do not
     * shift the other fields.
     */
    private fun cacheKey(
        identity: String,
        surface: SqlPresentationBitmapSurface,
        scope: SqlPresentationBitmapCacheScope,
    ): String = "${scope.namespace}:${scope.generation}:${surface.name}:${surface.maximumPixelSize}:$identity"

    private fun decodeCompactBitmap(
        compactBytes: ByteArray,
        maximumPixelSize: Int,
    ): Bitmap? {
        // A bounds-only decode reads the dimensions without allocating pixels; unreadable bytes
        // leave outWidth and outHeight non-positive and fail the range check.
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(compactBytes, 0, compactBytes.size, bounds)
        if (bounds.outWidth !in 1..maximumCompactBitmapDimension || bounds.outHeight !in 1..maximumCompactBitmapDimension) {
            return null
        }
        val pixels = bounds.outWidth.toLong() * bounds.outHeight.toLong()
        if (pixels > maximumCompactBitmapPixels) return null

        // Doubles the sample size while half the current sampled long edge still reaches the
        // limit. Example: 1000×600 with limit 256 stops at 2 because 1000/4 = 250 < 256, giving
        // about 500×300.
        var sampleSize = 1
        while (
            maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maximumPixelSize &&
            sampleSize <= Int.MAX_VALUE / 2
        ) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val sampled = BitmapFactory.decodeByteArray(compactBytes, 0, compactBytes.size, decoded) ?: return null
        // A sampled bitmap already within the limit is returned as is; otherwise it is scaled,
        // e.g. 500×300 by 0.512 to 256×153.
        if (sampled.width <= maximumPixelSize && sampled.height <= maximumPixelSize) return sampled

        val scale = maximumPixelSize.toFloat() / maxOf(sampled.width, sampled.height)
        return Bitmap.createScaledBitmap(
            sampled,
            maxOf(1, (sampled.width * scale).toInt()),
            maxOf(1, (sampled.height * scale).toInt()),
            true,
        ).also { scaled ->
            if (scaled !== sampled && !sampled.isRecycled) sampled.recycle()
        }
    }

    /**
     * Writes the peek map before the LRU so that, when put evicts entries (possibly this one), the
     * callback's removal is the final state.
     */
    private fun putBitmap(
        cache: LruCache<String, Bitmap>,
        peekIndex: MutableMap<String, Bitmap>,
        key: String,
        bitmap: Bitmap,
    ) {
        // Mirror of the live LRU values. Eviction callbacks remove the mapping, so
        // peeks can read cached bitmaps without changing the LRU's recency order.
        peekIndex[key] = bitmap
        cache.put(key, bitmap)
    }

    private fun bitmapLru(
        maximumKib: Int,
        peekIndex: MutableMap<String, Bitmap>,
    ) = object : LruCache<String, Bitmap>(maximumKib) {
        // Sizes are whole KiB of allocation bytes, floored, with a minimum of 1. Example: a
        // 256×256 ARGB_8888 bitmap is 262 144 bytes, so 256.
        override fun sizeOf(key: String, value: Bitmap): Int = maxOf(value.allocationByteCount / 1024, 1)

        override fun entryRemoved(
            evicted: Boolean,
            key: String,
            oldValue: Bitmap,
            newValue: Bitmap?,
        ) {
            // A replacement during put carries the new value; eviction or removal carries null and
            // drops the mirror entry.
            if (newValue == null) peekIndex.remove(key) else peekIndex[key] = newValue
        }
    }

    private companion object {
        private const val maximumPressureRetainedMediaCacheKib = 16_384
        private const val maximumPressureRetainedAvatarCacheKib = 4_096

        /**
         * Input limits: at most 1 MiB of encoded bytes and 1024 pixels on each side before
         * sampling.
         */
        private const val maximumCompactBlobBytes = 1024 * 1024
        private const val maximumCompactBitmapDimension = 1024
        private const val maximumCompactBitmapPixels = 1024L * 1024L
    }
}
