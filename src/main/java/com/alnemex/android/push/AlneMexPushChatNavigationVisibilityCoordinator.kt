/*
 * Tracks one armed visibility target tied to a navigation request id, comparing targets after
 * normalizing their ids. Arming replaces any previous target and bumps a revision flow so
 * observers can recheck. Acknowledge and clear disarm the target without bumping the revision.
 * When the given target matches, acknowledge returns the request id and disarms it in one atomic
 * step.
 */
package com.alnemex.android.push

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AlneMexPushChatNavigationVisibilityCoordinator() {
    private data class ArmedTarget(
        val requestId: Long,
        val target: AlneMexPushVisibleTarget,
    )

    private val armedTarget = AtomicReference<ArmedTarget?>(null)
    private val nextRevision = AtomicLong(0L)
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision

    fun arm(
        requestId: Long,
        target: AlneMexPushVisibleTarget,
    ) {
        armedTarget.set(
            ArmedTarget(
                requestId = requestId,
                target = target.normalized(),
            ),
        )
        // Revision values start at one and rise by one on each arm.
        mutableRevision.value = nextRevision.incrementAndGet()
    }

    fun isArmed(
        requestId: Long,
        target: AlneMexPushVisibleTarget,
    ): Boolean {
        val current = armedTarget.get() ?: return false
        // Both the request id and the normalized target must match.
        return current.requestId == requestId && current.target == target.normalized()
    }

    /**
     * Looks up the id without disarming, unlike acknowledge.
     */
    fun requestIdFor(target: AlneMexPushVisibleTarget): Long? {
        val current = armedTarget.get() ?: return null
        return current.requestId.takeIf { current.target == target.normalized() }
    }

    fun acknowledge(target: AlneMexPushVisibleTarget): Long? {
        val normalizedTarget = target.normalized()
        while (true) {
            val current = armedTarget.get() ?: return null
            if (current.target != normalizedTarget) return null
            // If another thread changed the slot between get and compare-and-set, the loop reads
            // it again.
            if (armedTarget.compareAndSet(current, null)) return current.requestId
        }
    }

    fun clear(requestId: Long) {
        while (true) {
            val current = armedTarget.get() ?: return
            // A newer request's target stays armed when an older request is cleared.
            if (current.requestId != requestId) return
            if (armedTarget.compareAndSet(current, null)) return
        }
    }

    // Targets are compared trimmed and lower-cased so that id casing and padding do not matter.
    private fun AlneMexPushVisibleTarget.normalized(): AlneMexPushVisibleTarget =
        when (this) {
            is AlneMexPushVisibleTarget.Direct -> copy(conversationId = conversationId.trim().lowercase(Locale.US))
            is AlneMexPushVisibleTarget.Group -> copy(groupId = groupId.trim().lowercase(Locale.US), eventId = eventId.trim().lowercase(Locale.US))
        }
}
