/*
 * Indexes an ordered gallery item list once, then layers presentation bitmap overlays onto it
 * without copying the list. from() records each item's position by full identity and by source key
 * (kind plus id, without revision). apply() matches overlays by source, drops those whose revision
 * differs or whose bitmap is unusable, and merges the rest into the rail or page thumbnail. It
 * then merges retained rail thumbnails by identity and returns either the base list or a sparse
 * overlay list. exactRailThumbnails() yields a map of the same shape as apply's
 * retainedRailThumbnails argument.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.SqlPresentationBitmapSurface
import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSourceKey

internal class FullscreenSqlGalleryPreparedCatalog private constructor(
    private val baseItems: List<FullscreenSqlGalleryItem>,
    private val itemIndexByIdentity: Map<FullscreenSqlMediaIdentity, Int>,
    private val itemIndexBySource: Map<TimelinePresentationSourceKey, Int>,
    val orderedIdentities: List<FullscreenSqlMediaIdentity>,
    val identitySet: Set<FullscreenSqlMediaIdentity>,
    val orderedSources: List<TimelinePresentationSourceKey>
) {
    val size: Int
        get() = baseItems.size

    /**
     * Returns -1 for an unknown identity; if identities repeat, the last position wins because
     * from() overwrites earlier entries.
     */
    fun indexOf(identity: FullscreenSqlMediaIdentity): Int =
        itemIndexByIdentity[identity] ?: -1

    /**
     * renderedItems must share the base indexing, such as a list returned by apply(); a shorter
     * list gives null rather than throwing.
     */
    fun itemForIdentity(
        renderedItems: List<FullscreenSqlGalleryItem>,
        identity: FullscreenSqlMediaIdentity
    ): FullscreenSqlGalleryItem? {
        val index = itemIndexByIdentity[identity] ?: return null
        return renderedItems.getOrNull(index)
    }

    fun exactRailThumbnails(
        overlays: Map<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>
    ): Map<FullscreenSqlMediaIdentity, SqlCompactBitmap> = buildMap {
        overlays.forEach { (source, overlay) ->
            val index = itemIndexBySource[source] ?: return@forEach
            val item = baseItems[index]
            // A source key matches every revision, so this check drops overlays built for another
            // revision of the same item.
            if (item.identity.sourceRevision != overlay.sourceRevision) return@forEach
            val bitmap = overlay.mediaBitmap
                ?.takeIf { candidate ->
                    candidate.surface == SqlPresentationBitmapSurface.ViewerRail &&
                        FullscreenSqlGalleryPolicy.isUsableSqlThumbnail(candidate)
                }
                ?: return@forEach
            put(item.identity, bitmap)
        }
    }

    fun apply(
        overlays: Map<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>,
        retainedRailThumbnails: Map<FullscreenSqlMediaIdentity, SqlCompactBitmap> = emptyMap(),
        onReplacementAttempt: (() -> Unit)? = null
    ): List<FullscreenSqlGalleryItem> {
        // Nothing to merge, so the same base list instance is returned.
        if (baseItems.isEmpty() || (overlays.isEmpty() && retainedRailThumbnails.isEmpty())) return baseItems
        // Checked before any matching, so 33 overlays throw an IllegalStateException even if none
        // of them match an item.
        check(overlays.size <= 32) {
            "Fullscreen bitmap overlay exceeded its hard owner limit."
        }

        val replacements = LinkedHashMap<Int, FullscreenSqlGalleryItem>()
        overlays.forEach { (source, overlay) ->
            val index = itemIndexBySource[source] ?: return@forEach
            // Fires for every overlay whose source is in the catalog, before the revision and
            // bitmap checks.
            onReplacementAttempt?.invoke()
            val base = replacements[index] ?: baseItems[index]
            if (base.identity.sourceRevision != overlay.sourceRevision) return@forEach
            val overlayBitmap = overlay.mediaBitmap
                ?.takeIf(FullscreenSqlGalleryPolicy::isUsableSqlThumbnail)
                ?: return@forEach
            // ViewerRail bitmaps feed the rail thumbnail; any other surface feeds the page
            // thumbnail.
            val replacement = if (overlayBitmap.surface == SqlPresentationBitmapSurface.ViewerRail) {
                base.copy(
                    sqlThumbnail = FullscreenSqlGalleryPolicy.preferredSqlThumbnail(
                        base.sqlThumbnail,
                        overlayBitmap
                    )
                )
            } else {
                base.copy(
                    pageSqlThumbnail = FullscreenSqlGalleryPolicy.preferredSqlThumbnail(
                        base.pageSqlThumbnail,
                        overlayBitmap
                    )
                )
            }
            // Data-class equality keeps unchanged items out of the map, so the result stays
            // sparse.
            if (replacement != base) replacements[index] = replacement
        }
        retainedRailThumbnails.forEach { (identity, bitmap) ->
            if (replacements.size >= 32) return@forEach
            if (bitmap.surface != SqlPresentationBitmapSurface.ViewerRail ||
                !FullscreenSqlGalleryPolicy.isUsableSqlThumbnail(bitmap)
            ) return@forEach
            val index = itemIndexByIdentity[identity] ?: return@forEach
            // Reads an overlay replacement first, so a retained thumbnail merges on top of it
            // instead of undoing it.
            val base = replacements[index] ?: baseItems[index]
            val merged = FullscreenSqlGalleryPolicy.preferredSqlThumbnail(base.sqlThumbnail, bitmap)
            if (merged != base.sqlThumbnail) {
                replacements[index] = base.copy(sqlThumbnail = merged)
            }
        }
        check(replacements.size <= 32) {
            "Fullscreen sparse thumbnail replacements exceeded their hard owner limit."
        }
        return if (replacements.isEmpty()) baseItems else FullscreenSqlGalleryOverlayList(baseItems, replacements)
    }

    companion object {
        fun from(
            items: List<FullscreenSqlGalleryItem>,
            onItemAccess: (() -> Unit)? = null
        ): FullscreenSqlGalleryPreparedCatalog {
            val indexesByIdentity = LinkedHashMap<FullscreenSqlMediaIdentity, Int>()
            val indexesBySource = LinkedHashMap<TimelinePresentationSourceKey, Int>()
            val orderedIdentities = ArrayList<FullscreenSqlMediaIdentity>(items.size)
            val identitySet = LinkedHashSet<FullscreenSqlMediaIdentity>(items.size)
            val orderedSources = ArrayList<TimelinePresentationSourceKey>(items.size)
            // For example, items [A, B] give indexesByIdentity {A=0, B=1} and orderedSources
            // [source(A), source(B)].
            items.forEachIndexed { index, item ->
                onItemAccess?.invoke()
                indexesByIdentity[item.identity] = index
                val source = TimelinePresentationSourceKey(item.identity.sourceKind, item.identity.sourceId)
                indexesBySource[source] = index
                orderedIdentities.add(item.identity)
                identitySet.add(item.identity)
                orderedSources.add(source)
            }
            return FullscreenSqlGalleryPreparedCatalog(
                baseItems = items,
                itemIndexByIdentity = indexesByIdentity,
                itemIndexBySource = indexesBySource,
                orderedIdentities = orderedIdentities,
                identitySet = identitySet,
                orderedSources = orderedSources
            )
        }
    }
}
