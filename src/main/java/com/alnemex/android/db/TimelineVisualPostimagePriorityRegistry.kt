/*
 * Keeps, under one lock, each interaction owner's latest list of timeline source keys and whether
 * that owner is currently interacting with the viewport. Publishing replaces an owner's list and
 * flag and, depending on direction, prior interaction and whether the list changed, asks the
 * post-first-frame maintenance runtime to reschedule outside the lock. Snapshots merge all lists
 * newest owner first. Idle checks treat interaction older than 8 s as stale and expire it.
 */
package com.alnemex.android.db

import android.os.SystemClock

internal object TimelineVisualPostimagePriorityRegistry {
    private val lock = Any()
    private val ownersByInteractionOwner = linkedMapOf<String, List<String>>()
    private val interactingOwners = mutableSetOf<String>()
    private var lastInteractionAtMillis = 0L

    fun publish(
        sources: Collection<TimelinePresentationSourceKey>,
        direction: TimelineViewportDirection,
        interactionOwnerId: String,
        nowMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        // Blank owners are ignored, and trimming makes " a " and "a" the same owner.
        val owner = interactionOwnerId.trim()
        if (owner.isEmpty()) return
        // Keys become "kind:id": ":" and "post:" are dropped, duplicates collapse, and at most 96
        // keys are kept.
        val normalized = sources.asSequence()
            .map { "${it.sourceKind.trim()}:${it.sourceId.trim()}" }
            .filter { it.length > 1 && !it.endsWith(':') }
            .distinct()
            .take(96)
            .toList()
        val shouldRescheduleTimelineVisualMaintenance = synchronized(lock) {
            val previous = ownersByInteractionOwner[owner]
            val wasInteracting = interactingOwners.contains(owner)
            // Removing before reinserting moves the owner to the end of the linked map, so
            // snapshot lists it first; an empty list leaves it removed.
            ownersByInteractionOwner.remove(owner)
            if (normalized.isNotEmpty()) {
                ownersByInteractionOwner[owner] = normalized
            }
            if (direction != TimelineViewportDirection.Idle) {
                interactingOwners += owner
                lastInteractionAtMillis = nowMillis
            } else if (interactingOwners.remove(owner)) {
                lastInteractionAtMillis = nowMillis
            }
            shouldRescheduleTimelineVisualMaintenance(direction, wasInteracting, previous != normalized)
        }
        if (shouldRescheduleTimelineVisualMaintenance) {
            SqlPresentationPostFirstFrameMaintenanceRuntime.requestReschedule()
        }
    }

    // Most recently published owners come first.
    fun snapshot(): List<String> = synchronized(lock) {
        // If A publishes [x, y] and then B publishes [y, z], the reversed flatten is y, z, x, y,
        // which yields [y, z, x].
        ownersByInteractionOwner.values
            .toList()
            .asReversed()
            .asSequence()
            .flatten()
            .distinct()
            .take(96)
            .toList()
    }

    /**
     * With the last change at 10_000 and no one interacting, 10_500 is not idle and 11_000 is; a
     * timestamp of 0 means no interaction has been recorded yet.
     */
    fun isInteractionIdle(nowMillis: Long = SystemClock.elapsedRealtime()): Boolean = synchronized(lock) {
        // Interaction state untouched for 8 s is treated as stale and dropped.
        if (interactingOwners.isNotEmpty() && nowMillis - lastInteractionAtMillis >= 8_000L) {
            interactingOwners.clear()
            lastInteractionAtMillis = nowMillis
        }
        // Idle once nobody interacts and 1 s has passed since the last change.
        interactingOwners.isEmpty() &&
            (lastInteractionAtMillis == 0L || nowMillis - lastInteractionAtMillis >= 1_000L)
    }

    fun markInteractionIdle(
        interactionOwnerId: String,
        nowMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        synchronized(lock) {
            // Unlike clear, this keeps the owner's published sources in snapshot.
            if (interactingOwners.remove(interactionOwnerId.trim())) {
                lastInteractionAtMillis = nowMillis
            }
        }
    }

    fun clear(
        interactionOwnerId: String,
        nowMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        synchronized(lock) {
            val owner = interactionOwnerId.trim()
            ownersByInteractionOwner.remove(owner)
            if (interactingOwners.remove(owner)) {
                lastInteractionAtMillis = nowMillis
            }
        }
    }

    internal fun clearForTest() {
        synchronized(lock) {
            ownersByInteractionOwner.clear()
            interactingOwners.clear()
            // Zero makes isInteractionIdle report idle immediately.
            lastInteractionAtMillis = 0L
        }
    }
}
