/*
 * Keeps each owner's latest gallery request in a state flow keyed by trimmed owner id, and derives
 * a merged viewport interest per consumer set from every snapshot. Publish and clear change the
 * map under a lock and report whether it changed. Only after a real change do they forward the
 * owner to TimelineVisualPostimagePriorityRegistry under a "gallery:"-prefixed id, and that call
 * is made outside the lock.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Owner-scoped in-memory registry for visible gallery/media-archive requests.
 *
 * Multiple galleries can publish concurrently. Publishing an unchanged
 * publication for the same owner is ignored.
 */
object TimelinePresentationGalleryViewportRegistry {
    /**
     * Makes the read-compare-write on publications atomic, so concurrent publishers or clears
     * cannot drop each other's entries.
     */
    private val lock = Any()
    private val publications =
        MutableStateFlow<Map<String, Publication>>(emptyMap())

    fun observe(
        consumer: TimelinePresentationGalleryConsumer,
    ): Flow<TimelinePresentationViewportInterest> = observe(setOf(consumer))

    /**
     * Sorting by owner id fixes the merge order. If any publication is exclusive foreground, only
     * those at the top priority count, even when none belong to consumers; the merge then gets an
     * empty list, but the result is still flagged exclusive. Example: A(exclusive, 2),
     * B(exclusive, 1) and C(plain) leave only A.
     */
    fun observe(
        consumers: Set<TimelinePresentationGalleryConsumer>,
    ): Flow<TimelinePresentationViewportInterest> = publications
        .map { snapshot ->
            val active = snapshot.toSortedMap().values
            // Exclusive foreground publications with the highest priority shadow all others.
            val foregroundCandidates = active.filter(Publication::exclusiveForeground)
            val priority = foregroundCandidates.maxOfOrNull(Publication::foregroundPriority)
            val candidates = when (priority) {
                null -> active.toList()
                else -> foregroundCandidates.filter { it.foregroundPriority == priority }
            }
            candidates
                .filter { it.consumer in consumers }
                .map(Publication::interest)
                .let(::mergeTimelineViewportInterests)
                .copy(exclusiveForeground = foregroundCandidates.isNotEmpty())
        }
        .distinctUntilChanged()

    fun publish(
        ownerId: String,
        consumer: TimelinePresentationGalleryConsumer,
        visibleSources: List<TimelinePresentationSourceKey>,
        direction: TimelineViewportDirection,
        requestedOwnerCount: Int,
        exclusiveForeground: Boolean = false,
        foregroundPriority: Int = 1,
        bitmapSurface: SqlPresentationBitmapSurface =
            SqlPresentationBitmapSurface.ArchiveLibrary,
    ) {
        // Trimming makes " a " and "a" the same slot.
        val safeOwnerId = ownerId.trim()
        if (safeOwnerId.isEmpty()) return
        // Sources are deduplicated in first-seen order and capped at 16. The requested count is
        // clamped, so 0 becomes 1 and 40 becomes 16.
        val interest = TimelinePresentationViewportInterest(
            visibleSources = visibleSources.distinct().take(16),
            direction = direction,
            requestedOwnerCount = requestedOwnerCount.coerceIn(1, 16),
            bitmapSurface = bitmapSurface,
            false,
        )
        val publication = Publication(
            consumer = consumer,
            interest = interest,
            exclusiveForeground = exclusiveForeground,
            foregroundPriority = foregroundPriority.coerceAtLeast(0),
        )
        // Publication equality is the duplicate test. A repeat returns false and skips both the
        // flow write and the priority-registry call.
        val changed = synchronized(lock) {
            val current = publications.value
            if (current[safeOwnerId] == publication) {
                false
            } else {
                publications.value = current + (safeOwnerId to publication)
                true
            }
        }
        if (changed) {
            TimelineVisualPostimagePriorityRegistry.publish(
                sources = interest.visibleSources,
                direction = interest.direction,
                interactionOwnerId = "gallery:$safeOwnerId",
            )
        }
    }

    /**
     * Mirrors publish: the entry is removed under the lock, and the priority registry is cleared
     * only if an entry existed.
     */
    fun clear(ownerId: String) {
        val safeOwnerId = ownerId.trim()
        if (safeOwnerId.isEmpty()) return
        val changed = synchronized(lock) {
            if (publications.value.containsKey(safeOwnerId)) {
                publications.value -= safeOwnerId
                true
            } else {
                false
            }
        }
        if (changed) {
            TimelineVisualPostimagePriorityRegistry.clear(
                interactionOwnerId = "gallery:$safeOwnerId",
            )
        }
    }

    /**
     * Compared by value in publish. The consumer decides which observers see it, and the last two
     * fields decide shadowing.
     */
    private data class Publication(
        val consumer: TimelinePresentationGalleryConsumer,
        val interest: TimelinePresentationViewportInterest,
        val exclusiveForeground: Boolean,
        val foregroundPriority: Int,
    )
}
