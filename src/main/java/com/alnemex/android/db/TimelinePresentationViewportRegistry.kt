/*
 * Keeps one state flow of viewport interest per trimmed scope kind and scope id, plus the required
 * visible sources last published for that scope. publish caps both lists at sixteen distinct
 * entries, forwards the visible ones to the postimage priority registry, then updates the flow
 * under the lock. requiredVisibleSourcesIfCurrent returns the required list only while the given
 * interest still equals the flow's value, so work started from an older interest can tell it was
 * replaced. clear resets the flow to an empty interest but keeps it, so existing observers stay
 * attached.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

internal object TimelinePresentationViewportRegistry {
    private val lock = Any()
    private val scopeFlows = linkedMapOf<String, MutableStateFlow<TimelinePresentationViewportInterest>>()
    /**
     * Written by publish and removed by clear, always under the same lock as scopeFlows so the two
     * maps stay in step.
     */
    private val requiredVisibleSourcesByScope = linkedMapOf<String, List<TimelinePresentationSourceKey>>()

    fun observe(
        scopeKind: String,
        scopeId: String,
    ): Flow<TimelinePresentationViewportInterest> {
        synchronized(lock) {
            return scopeFlows.getOrPut(scopeKey(scopeKind, scopeId)) {
                MutableStateFlow(TimelinePresentationViewportInterest())
            }
        }
    }

    fun publish(
        scopeKind: String,
        scopeId: String,
        visibleSources: List<TimelinePresentationSourceKey>,
        requiredVisibleSources: List<TimelinePresentationSourceKey> = visibleSources,
        direction: TimelineViewportDirection,
        requestedOwnerCount: Int? = null,
        bitmapSurface: SqlPresentationBitmapSurface = SqlPresentationBitmapSurface.Timeline,
    ) {
        val normalizedVisible = visibleSources.distinct().take(16)
        val normalizedRequired = requiredVisibleSources.distinct().take(16)
        TimelineVisualPostimagePriorityRegistry.publish(
            normalizedVisible,
            direction,
            "timeline:${scopeKey(scopeKind, scopeId)}",
        )
        synchronized(lock) {
            val scopeKey = scopeKey(scopeKind, scopeId)
            requiredVisibleSourcesByScope[scopeKey] = normalizedRequired
            // The flow is created here if nobody observed yet, so a later observer still sees this
            // value; requestedOwnerCount is clamped, e.g. 40 becomes 16, while null stays null.
            scopeFlows.getOrPut(scopeKey) { MutableStateFlow(TimelinePresentationViewportInterest()) }.value =
                TimelinePresentationViewportInterest(
                    visibleSources = normalizedVisible,
                    direction = direction,
                    requestedOwnerCount = requestedOwnerCount?.coerceIn(1, 16),
                    bitmapSurface = bitmapSurface,
                )
        }
    }

    fun requiredVisibleSourcesIfCurrent(
        scopeKind: String,
        scopeId: String,
        interest: TimelinePresentationViewportInterest,
    ): List<TimelinePresentationSourceKey>? {
        synchronized(lock) {
            val scopeKey = scopeKey(scopeKind, scopeId)
            return if (scopeFlows[scopeKey]?.value == interest) {
                // A current interest with no stored required list yields an empty list, leaving
                // null to mean the interest is no longer current.
                requiredVisibleSourcesByScope[scopeKey].orEmpty()
            } else {
                null
            }
        }
    }

    fun clear(
        scopeKind: String,
        scopeId: String,
    ) {
        TimelineVisualPostimagePriorityRegistry.clear("timeline:${scopeKey(scopeKind, scopeId)}")
        synchronized(lock) {
            val scopeKey = scopeKey(scopeKind, scopeId)
            requiredVisibleSourcesByScope.remove(scopeKey)
            scopeFlows[scopeKey]?.value = TimelinePresentationViewportInterest()
        }
    }

    private fun scopeKey(
        scopeKind: String,
        scopeId: String,
    ): String = "${scopeKind.trim()}:${scopeId.trim()}"
}
