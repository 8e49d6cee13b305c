/*
 * Turns a timeline presentation snapshot into the fullscreen media gallery for one scope, keeping
 * visible image, video and PDF rows and dropping outbox and deleted ones. Compact bitmaps are
 * split into rail thumbnails (ViewerRail surface) and page thumbnails (any other surface), and a
 * set of merge rules picks between a retained bitmap and a newer candidate. The retention helpers
 * prune caches keyed by FullscreenSqlMediaIdentity to identities still in the catalog. They then
 * trim by count or bytes, favouring priority identities and the most recently inserted entries.
 * The remaining helpers choose which neighbouring items to resolve or prefetch around the current
 * index.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.SqlPresentationBitmapSurface
import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.db.TimelinePresentationSourceKey
import com.alnemex.android.db.TimelineViewportDirection
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import java.util.Locale
import kotlin.math.abs

internal object FullscreenSqlGalleryPolicy {
    /**
     * Cap on rail thumbnails kept by retainSqlThumbnails once priority identities have been
     * placed.
     */
    private const val FilmstripMem = 32
    /**
     * Default byte budget (16 MiB) for retainPageSqlThumbnails, measured by bitmap allocation
     * size.
     */
    private const val ThumbBytes = 16L * 1024L * 1024L
    /**
     * Maximum number of source keys viewportSources returns.
     */
    private const val ViewportPrefetchLimit = 24
    /**
     * Default entry cap for retainResolvedExactAuthorities.
     */
    private const val ResolvedExactAuthorityLimit = 24
    /**
     * Semantic types whose targetTxId marks a message as deleted; rows are compared after trimming
     * and lowercasing.
     */
    private val DeleteTypes = setOf("msg_delete_v1", "message_delete_v1", "msg_delete_ack_v1", "message_delete_ack_v1")

    /**
     * Returns an empty list on a read failure or a blank scope. Otherwise it returns the matching
     * media rows, oldest first, capped at the newest 2,000.
     */
    fun buildItems(
        snapshot: TimelinePresentationSnapshot,
        scopeKind: String,
        scopeId: String,
        deferBitmapOverlay: Boolean = false
    ): List<FullscreenSqlGalleryItem> {
        if (snapshot.hasReadFailure) return emptyList()
        val targetKind = scopeKind.trim()
        val targetId = scopeId.trim()
        // Only the arguments are trimmed; row scope fields are compared exactly, so a row whose
        // scope carries surrounding spaces will not match.
        if (targetKind.isEmpty() || targetId.isEmpty()) return emptyList()
        // Reactions are keyed by normalized target tx id and looked up below with each item's
        // trimmed, lowercased txId.
        val reactions = sqlReactionModelsByTarget(snapshot.renderRows)
        // Collects every tx id targeted by a delete or delete-ack row anywhere in the snapshot, so
        // a media row is hidden whether its delete row comes before or after it.
        val tombstones = snapshot.renderRows
            .asSequence()
            .map { it.row.presentation }
            .filter { row -> row.semanticType?.trim()?.lowercase(Locale.US) in DeleteTypes }
            .mapNotNull { row -> row.targetTxId?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } }
            .toSet()
        return snapshot.renderRows
            .asSequence()
            .mapNotNull { render ->
                val row = render.row.presentation
                if (!row.visible || row.scopeKind != targetKind || row.scopeId != targetId) return@mapNotNull null
                // Outbox rows never become gallery items; initialSqlThumbnail reaches them through
                // raw candidates instead.
                if (row.sourceKind == "outbox") return@mapNotNull null
                val txId = row.txId?.trim()?.lowercase(Locale.US)
                if (txId != null && txId in tombstones) return@mapNotNull null
                val isVideo = row.presentationKind == "video"
                val isPdf = row.presentationKind == "file" && isPdfAttachment(row.mimeType, row.fileName)
                // Only images, videos and files recognised as PDF survive; any other file kind is
                // dropped.
                if (row.presentationKind != "image" && !isVideo && !isPdf) return@mapNotNull null
                // The revision is part of the identity, so a new revision of the same source is a
                // distinct item.
                val identity = FullscreenSqlMediaIdentity(row.sourceKind, row.sourceId, row.sourceRevision)
                FullscreenSqlGalleryItem(
                    identity = identity,
                    messageId = stableMessageId(identity),
                    createdAtMillis = row.createdAtMillis,
                    mimeType = row.mimeType?.trim()?.takeIf { it.isNotEmpty() } ?: when {
                        isVideo -> "video/*"
                        isPdf -> "application/pdf"
                        else -> "image/*"
                    },
                    title = row.caption?.trim()?.takeIf { it.isNotEmpty() }
                        ?: AlneMexChatPayload.presentationFileName(row.fileName)
                        ?: when {
                            isVideo -> alnemexText("Video")
                            isPdf -> alnemexText("PDF")
                            else -> alnemexText("Foto")
                        },
                    isVideo = isVideo,
                    isPdf = isPdf,
                    reactions = row.txId?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }?.let(reactions::get).orEmpty(),
                    mediaWidthPx = render.row.mediaCompactWidth,
                    mediaHeightPx = render.row.mediaCompactHeight,
                    sqlThumbnail = render.mediaBitmap?.takeIf {
                        // A ViewerRail bitmap goes to sqlThumbnail and any other surface to
                        // pageSqlThumbnail. With deferBitmapOverlay both stay null.
                        !deferBitmapOverlay && it.surface == SqlPresentationBitmapSurface.ViewerRail
                    },
                    presentation = row,
                    pageSqlThumbnail = render.mediaBitmap?.takeIf {
                        !deferBitmapOverlay && it.surface != SqlPresentationBitmapSurface.ViewerRail
                    }
                )
            }
            .sortedWith(compareBy<FullscreenSqlGalleryItem> { it.createdAtMillis }.thenBy { it.presentation.sourceRowOrdinal }
                .thenBy { it.identity.sourceKind }.thenBy { it.identity.sourceId })
            .toList()
            .takeLast(2_000)
    }

    /**
     * Derives the live identity set and the presented rail thumbnails from items, then applies the
     * general overload.
     */
    fun retainSqlThumbnails(
        previous: Map<FullscreenSqlMediaIdentity, SqlCompactBitmap>,
        items: List<FullscreenSqlGalleryItem>,
        priorityIdentities: List<FullscreenSqlMediaIdentity>
    ): Map<FullscreenSqlMediaIdentity, SqlCompactBitmap> {
        val liveIdentities = items.asSequence().map(FullscreenSqlGalleryItem::identity).toSet()
        // If two items share an identity, toMap keeps the later item's thumbnail.
        val presented = items.mapNotNull { item -> item.sqlThumbnail?.let { item.identity to it } }.toMap()
        return retainSqlThumbnails(previous, liveIdentities, presented, priorityIdentities)
    }

    /**
     * The result keeps insertion order, and its tail counts as most recent for trimming.
     */
    fun retainSqlThumbnails(
        previous: Map<FullscreenSqlMediaIdentity, SqlCompactBitmap>,
        liveIdentities: Set<FullscreenSqlMediaIdentity>,
        presentedThumbnails: Map<FullscreenSqlMediaIdentity, SqlCompactBitmap>,
        priorityIdentities: List<FullscreenSqlMediaIdentity>
    ): Map<FullscreenSqlMediaIdentity, SqlCompactBitmap> {
        val candidates = LinkedHashMap<FullscreenSqlMediaIdentity, SqlCompactBitmap>()
        // A previous entry survives only if its identity is still live, it is a rail bitmap and
        // its bitmap is usable.
        previous.forEach { (identity, thumbnail) ->
            if (identity in liveIdentities &&
                thumbnail.surface == SqlPresentationBitmapSurface.ViewerRail &&
                isUsableSqlThumbnail(thumbnail)
            ) {
                candidates[identity] = thumbnail
            }
        }
        presentedThumbnails.forEach { (identity, candidate) ->
            if (identity in liveIdentities && candidate.surface == SqlPresentationBitmapSurface.ViewerRail) {
                // Removing before reinserting moves a refreshed identity to the tail. A usable
                // rail candidate always replaces the retained bitmap.
                val retained = candidates.remove(identity)
                preferredRailSqlThumbnail(retained, candidate)?.let { candidates[identity] = it }
            }
        }
        // At or under the cap nothing is trimmed.
        if (candidates.size <= FilmstripMem) return candidates

        val keep = LinkedHashSet<FullscreenSqlMediaIdentity>()
        // Priority identities are added without checking the cap, so more than FilmstripMem
        // priorities all survive. For example, 40 candidates and 5 priorities keep the 5 plus the
        // 27 newest others.
        priorityIdentities.forEach { identity ->
            if (identity in candidates) keep += identity
        }
        // Fill the remaining slots with the most recently inserted entries.
        candidates.keys.toList().asReversed().forEach { identity ->
            if (keep.size < FilmstripMem) keep += identity
        }
        // filterKeys keeps the original insertion order of the survivors.
        return candidates.filterKeys { it in keep }
    }

    /**
     * Prepares items for paging: rail bitmaps are dropped and a non-rail sqlThumbnail serves only
     * as a fallback for the page slot.
     */
    fun pageSeededItems(items: List<FullscreenSqlGalleryItem>): List<FullscreenSqlGalleryItem> =
        items.map { item ->
            val retainedPage = item.pageSqlThumbnail
            val previewFallback = item.sqlThumbnail?.takeIf {
                it.surface != SqlPresentationBitmapSurface.ViewerRail
            }
            item.copy(
                sqlThumbnail = null,
                pageSqlThumbnail = preferredSqlThumbnail(retainedPage, previewFallback)
            )
        }

    /**
     * Builds the visible catalog from the identities chosen by
     * FullscreenSqlGallerySeedRetentionPolicy. It prefers observed items, then seeded ones, then
     * the fallback, and drops identities found in none. It then sorts and caps the result like
     * buildItems.
     */
    fun mergeSeededCatalog(
        seededItems: List<FullscreenSqlGalleryItem>,
        observedItems: List<FullscreenSqlGalleryItem>,
        fallbackItem: FullscreenSqlGalleryItem,
        observerAuthoritative: Boolean,
        fallbackIdentityConfirmed: Boolean
    ): List<FullscreenSqlGalleryItem> {
        val seededByIdentity = seededItems.associateBy(FullscreenSqlGalleryItem::identity)
        val observedByIdentity = observedItems.associateBy(FullscreenSqlGalleryItem::identity)
        val fallbackByIdentity = mapOf(fallbackItem.identity to fallbackItem)
        val visibleIdentities = FullscreenSqlGallerySeedRetentionPolicy.retainedIdentities(
            seededIdentities = seededItems.map(FullscreenSqlGalleryItem::identity),
            observedIdentities = observedItems.map(FullscreenSqlGalleryItem::identity),
            fallbackIdentity = fallbackItem.identity,
            observerAuthoritative = observerAuthoritative,
            fallbackIdentityConfirmed = fallbackIdentityConfirmed
        )
        return visibleIdentities.mapNotNull { identity ->
            val observed = observedByIdentity[identity]
            val seeded = seededByIdentity[identity]
            when {
                // When both exist, the observed row wins, but thumbnails are merged so a usable
                // seeded bitmap is not lost to an observed null.
                observed != null && seeded != null -> observed.copy(
                    sqlThumbnail = preferredRailSqlThumbnail(
                        retained = seeded.sqlThumbnail,
                        candidate = observed.sqlThumbnail
                    ),
                    pageSqlThumbnail = mergedPageSqlThumbnail(seeded, observed)
                )
                observed != null -> observed
                seeded != null -> seeded
                else -> fallbackByIdentity[identity]
            }
        }
            .sortedWith(
                compareBy<FullscreenSqlGalleryItem> { it.createdAtMillis }
                    .thenBy { it.presentation.sourceRowOrdinal }
                    .thenBy { it.identity.sourceKind }
                    .thenBy { it.identity.sourceId }
            )
            .takeLast(2_000)
    }

    /**
     * Combines the item's own rail and page bitmaps first, then weighs that result against the
     * page bitmap retained by the caller.
     */
    fun pageSqlThumbnail(item: FullscreenSqlGalleryItem, retainedPageThumbnail: SqlCompactBitmap?): SqlCompactBitmap? =
        preferredSqlThumbnail(
            retained = retainedPageThumbnail,
            candidate = preferredSqlThumbnail(item.sqlThumbnail, item.pageSqlThumbnail)
        )

    fun pageSqlThumbnail(
        item: FullscreenSqlGalleryItem,
        overlay: TimelinePresentationBitmapOverlay?,
        retainedPageThumbnail: SqlCompactBitmap?
    ): SqlCompactBitmap? {
        // Overlay bitmaps count only when they match the item's revision, and rail bitmaps never
        // feed the page.
        val liveOverlay = exactOverlayMediaThumbnail(item, overlay)
            ?.takeIf { it.surface != SqlPresentationBitmapSurface.ViewerRail }
        return preferredSqlThumbnail(
            retained = retainedPageThumbnail,
            candidate = preferredSqlThumbnail(pageSqlThumbnail(item, null), liveOverlay)
        )
    }

    fun railSqlThumbnail(
        item: FullscreenSqlGalleryItem,
        overlay: TimelinePresentationBitmapOverlay?
    ): SqlCompactBitmap? {
        val overlayRail = exactOverlayMediaThumbnail(item, overlay)
            ?.takeIf { it.surface == SqlPresentationBitmapSurface.ViewerRail }
        // The final filter makes sure only a ViewerRail bitmap is returned, whichever input won.
        return preferredSqlThumbnail(item.sqlThumbnail, overlayRail)
            ?.takeIf { it.surface == SqlPresentationBitmapSurface.ViewerRail }
    }

    /**
     * Returns the overlay's bitmap only if the overlay's revision equals the item's revision and
     * the bitmap is usable.
     */
    fun exactOverlayMediaThumbnail(
        item: FullscreenSqlGalleryItem,
        overlay: TimelinePresentationBitmapOverlay?
    ): SqlCompactBitmap? =
        overlay
            ?.takeIf { it.sourceRevision == item.identity.sourceRevision }
            ?.mediaBitmap
            ?.takeIf(::isUsableSqlThumbnail)

    /**
     * Unusable inputs are ignored. If only one is usable it wins, and if they show different
     * images the candidate wins. For the same image the larger longest side wins. On a tie the
     * candidate wins when its surface's maximumPixelSize is at least the retained one's. For
     * example, retained 200x100 and candidate 160x160 give 200 > 160, so the retained bitmap is
     * kept.
     */
    fun preferredSqlThumbnail(
        retained: SqlCompactBitmap?,
        candidate: SqlCompactBitmap?
    ): SqlCompactBitmap? {
        val liveRetained = retained?.takeIf(::isUsableSqlThumbnail)
        val liveCandidate = candidate?.takeIf(::isUsableSqlThumbnail)
        if (liveRetained == null) return liveCandidate
        if (liveCandidate == null) return liveRetained
        if (liveRetained.identity != liveCandidate.identity) return liveCandidate

        val retainedMax = maxOf(liveRetained.bitmap.width, liveRetained.bitmap.height)
        val candidateMax = maxOf(liveCandidate.bitmap.width, liveCandidate.bitmap.height)
        return if (
            candidateMax > retainedMax ||
            (
                candidateMax >= retainedMax &&
                    (
                        liveCandidate.surface.maximumPixelSize > liveRetained.surface.maximumPixelSize ||
                            liveCandidate.surface.maximumPixelSize >= liveRetained.surface.maximumPixelSize
                        )
                )
        ) {
            liveCandidate
        } else {
            liveRetained
        }
    }

    /**
     * True only for a usable bitmap on the Timeline surface.
     */
    fun isFullPageSqlPoster(thumbnail: SqlCompactBitmap?): Boolean =
        thumbnail?.takeIf(::isUsableSqlThumbnail)
            ?.surface == SqlPresentationBitmapSurface.Timeline

    /**
     * Page thumbnail cache with least-recent-first order. The candidate and the priority identity
     * are moved to the tail before the count and byte limits are enforced.
     */
    fun retainPageSqlThumbnails(
        previous: Map<FullscreenSqlMediaIdentity, SqlCompactBitmap>,
        catalogIdentities: Collection<FullscreenSqlMediaIdentity>,
        candidateIdentity: FullscreenSqlMediaIdentity? = null,
        candidate: SqlCompactBitmap? = null,
        priorityIdentity: FullscreenSqlMediaIdentity? = null,
        maximumEntries: Int = 8,
        maximumBytes: Long = ThumbBytes
    ): Map<FullscreenSqlMediaIdentity, SqlCompactBitmap> {
        require(maximumEntries > 0)
        require(maximumBytes > 0L)
        val liveIdentities = catalogIdentities.toSet()
        val retained = LinkedHashMap<FullscreenSqlMediaIdentity, SqlCompactBitmap>()
        previous.forEach { (identity, thumbnail) ->
            if (identity in liveIdentities && isUsableSqlThumbnail(thumbnail)) {
                retained[identity] = thumbnail
            }
        }

        // A candidate for an identity outside the catalog is ignored. If the merge yields null,
        // the existing entry keeps its position.
        if (candidateIdentity != null && candidateIdentity in liveIdentities) {
            val mergedCandidate = preferredSqlThumbnail(retained[candidateIdentity], candidate)
            if (mergedCandidate != null) {
                retained.remove(candidateIdentity)
                retained[candidateIdentity] = mergedCandidate
            }
        }
        if (priorityIdentity != null && priorityIdentity in retained) {
            // Remove-then-insert moves the priority entry to the tail. The error branch cannot
            // run, because membership was just checked.
            retained[priorityIdentity] = retained.remove(priorityIdentity)
                ?: error("Required value was null.")
        }

        // LinkedHashMap preserves least-recent-first order. Evict from the old
        // edge while keeping the priority identity as long as possible.
        while (retained.size > maximumEntries || retainedBytes(retained) > maximumBytes) {
            // If the priority entry is the only one left and still exceeds the byte budget, it is
            // evicted too. The loop stops once the map is empty.
            val eviction = retained.keys.firstOrNull { it != priorityIdentity }
                ?: retained.keys.firstOrNull()
                ?: break
            retained.remove(eviction)
        }
        return retained
    }

    /**
     * Each bitmap counts at least one byte, so a zero allocation still adds to the total. The sum
     * is recomputed on every pass of the eviction loop.
     */
    private fun retainedBytes(
        thumbnails: Map<FullscreenSqlMediaIdentity, SqlCompactBitmap>
    ): Long = thumbnails.values.sumOf { thumbnail ->
        thumbnail.bitmap.allocationByteCount.toLong().coerceAtLeast(1L)
    }

    /**
     * Uses the same policy as rail retention for any value type: it prunes to catalog identities,
     * then keeps priorities and fills the rest with the newest entries. Priorities can push the
     * result past maximumEntries.
     */
    fun <T> retainResolvedExactAuthorities(
        previous: Map<FullscreenSqlMediaIdentity, T>,
        catalogIdentities: Collection<FullscreenSqlMediaIdentity>,
        priorityIdentities: Collection<FullscreenSqlMediaIdentity> = emptyList(),
        maximumEntries: Int = ResolvedExactAuthorityLimit
    ): Map<FullscreenSqlMediaIdentity, T> {
        require(maximumEntries > 0)
        val liveIdentities = catalogIdentities.toSet()
        val resolved = LinkedHashMap<FullscreenSqlMediaIdentity, T>()
        previous.forEach { (identity, value) ->
            if (identity in liveIdentities) resolved[identity] = value
        }
        if (resolved.size <= maximumEntries) return resolved

        val keep = LinkedHashSet<FullscreenSqlMediaIdentity>()
        priorityIdentities.forEach { identity ->
            if (identity in resolved) keep += identity
        }
        // Least-recent-first insertion order means the tail holds the most
        // recently resolved entries.
        resolved.keys.toList().asReversed().forEach { identity ->
            if (keep.size < maximumEntries) keep += identity
        }
        return resolved.filterKeys { it in keep }
    }

    /**
     * Clamps the index into range and returns the identities within radius of it. For example, 5
     * identities, currentIndex 9 and radius 1 give current 4 and range 3..4. Duplicate identities
     * collapse in the set.
     */
    fun mediaResolutionWindow(
        identities: List<FullscreenSqlMediaIdentity>,
        currentIndex: Int,
        radius: Int = 1
    ): Set<FullscreenSqlMediaIdentity> {
        require(radius >= 0)
        if (identities.isEmpty()) return emptySet()
        val current = currentIndex.coerceIn(0, identities.lastIndex)
        return ((current - radius).coerceAtLeast(0)..(current + radius).coerceAtMost(identities.lastIndex))
            .mapTo(LinkedHashSet()) { identities[it] }
    }

    /**
     * Uses the active item's combined rail or page bitmap from the typed catalog. Only for outbox
     * identities, which buildItems excludes, does it fall back to the first visible matching raw
     * candidate.
     */
    fun initialSqlThumbnail(
        activeIdentity: FullscreenSqlMediaIdentity,
        typedItems: List<FullscreenSqlGalleryItem>,
        rawCandidates: List<FullscreenSqlThumbnailCandidate>
    ): SqlCompactBitmap? {
        val filtered = typedItems
            .firstOrNull { it.identity == activeIdentity }
            ?.let { pageSqlThumbnail(it, null) }
        if (filtered != null) return filtered
        return rawCandidates
            .takeIf { activeIdentity.sourceKind == "outbox" }
            ?.firstOrNull { it.visible && it.identity == activeIdentity }
            ?.sqlThumbnail
    }

    /**
     * Ranks indices as: the current one, the filmstrip range ordered by distance from it, then two
     * indices beyond each edge. For example, current 5 and filmstrip 3..7 give 5, 4, 6, 3, 7, 2,
     * 8, 1, 9. The stable sort puts the lower index first on equal distance.
     */
    fun viewportSources(
        identities: List<FullscreenSqlMediaIdentity>,
        currentIndex: Int,
        firstFilmstripIndex: Int?,
        lastFilmstripIndex: Int?
    ): List<TimelinePresentationSourceKey> {
        if (identities.isEmpty()) return emptyList()
        val current = currentIndex.coerceIn(0, identities.lastIndex)
        val rank = LinkedHashSet<Int>()
        fun add(index: Int) {
            if (index in identities.indices) rank += index
        }

        add(current)
        val filmstripReady = firstFilmstripIndex != null && lastFilmstripIndex != null
        // Both filmstrip ends must be valid indices; otherwise it falls back to two neighbours on
        // each side of current.
        if (filmstripReady && firstFilmstripIndex in identities.indices && lastFilmstripIndex in identities.indices) {
            val first = minOf(firstFilmstripIndex!!, lastFilmstripIndex!!)
            val last = maxOf(firstFilmstripIndex, lastFilmstripIndex)
            (first..last).sortedBy { abs(it - current) }.forEach(::add)
            repeat(2) { step ->
                add(first - step - 1)
                add(last + step + 1)
            }
        } else {
            // Without a valid filmstrip range, prefetch the pages next to the
            // active one.
            repeat(2) { step ->
                add(current - step - 1)
                add(current + step + 1)
            }
        }
        // Keys carry only kind and id, so the revision is not part of the prefetch request.
        return rank.take(ViewportPrefetchLimit).map { index ->
            val identity = identities[index]
            TimelinePresentationSourceKey(identity.sourceKind, identity.sourceId)
        }
    }

    /**
     * Because items are sorted oldest first, a rising index means moving toward newer media. Not
     * scrolling, no previous index or an unchanged index all give Idle.
     */
    fun viewportDirection(
        previousIndex: Int?,
        currentIndex: Int,
        isScrolling: Boolean
    ): TimelineViewportDirection = when {
        !isScrolling || previousIndex == null -> TimelineViewportDirection.Idle
        currentIndex > previousIndex -> TimelineViewportDirection.TowardNewer
        currentIndex < previousIndex -> TimelineViewportDirection.TowardOlder
        else -> TimelineViewportDirection.Idle
    }

    /**
     * Only usable ViewerRail bitmaps count. Unlike preferredSqlThumbnail, the candidate wins
     * regardless of size.
     */
    private fun preferredRailSqlThumbnail(
        retained: SqlCompactBitmap?,
        candidate: SqlCompactBitmap?
    ): SqlCompactBitmap? {
        val liveRetained = retained
            ?.takeIf { it.surface == SqlPresentationBitmapSurface.ViewerRail && isUsableSqlThumbnail(it) }
        val liveCandidate = candidate
            ?.takeIf { it.surface == SqlPresentationBitmapSurface.ViewerRail && isUsableSqlThumbnail(it) }
        if (liveCandidate != null) return liveCandidate
        return liveRetained
    }

    private fun mergedPageSqlThumbnail(
        seeded: FullscreenSqlGalleryItem,
        observed: FullscreenSqlGalleryItem
    ): SqlCompactBitmap? {
        // The observed item's image is taken from its page bitmap, or its rail bitmap when there
        // is no page bitmap.
        val observedIdentity = observed.pageSqlThumbnail?.identity
            ?: observed.sqlThumbnail?.identity
        return if (
            observedIdentity != null &&
            seeded.pageSqlThumbnail?.let { it.identity != observedIdentity } == true
        ) {
            // When the seeded page shows a different image, the observed page bitmap is taken even
            // if it is null, so the stale seeded bitmap is dropped.
            observed.pageSqlThumbnail
        } else {
            preferredSqlThumbnail(seeded.pageSqlThumbnail, observed.pageSqlThumbnail)
        }
    }

    /** A thumbnail is usable only while its bitmap is not recycled and has
     * positive dimensions. */
    internal fun isUsableSqlThumbnail(thumbnail: SqlCompactBitmap?): Boolean =
        thumbnail?.let { !it.bitmap.isRecycled && it.bitmap.width > 0 && it.bitmap.height > 0 } == true

    /**
     * Direct and group sources whose id parses as a Long use that id. Any other source gets a
     * 31-multiplier rolling hash of "kind:id" that may wrap on overflow. The hash is masked to
     * non-negative, raised to at least 1 and negated, so synthetic ids are always negative and
     * never equal a non-negative numeric source id. The revision is not hashed, so all revisions
     * share one id.
     */
    internal fun stableMessageId(identity: FullscreenSqlMediaIdentity): Long {
        if (identity.sourceKind == "direct" || identity.sourceKind == "group") identity.sourceId.toLongOrNull()?.let { return it }
        var hash = 1_125_899_906_842_597L
        "${identity.sourceKind}:${identity.sourceId}".forEach { hash = 31L * hash + it.code.toLong() }
        return -(hash and Long.MAX_VALUE).coerceAtLeast(1L)
    }
}
