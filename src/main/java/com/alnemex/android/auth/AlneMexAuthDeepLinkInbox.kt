/*
 * Holds at most one pending deep-link event in a state flow; each offer replaces any earlier
 * event, and consume clears it only when the id matches.
 */
package com.alnemex.android.auth

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object AlneMexAuthDeepLinkInbox {
    private val nextId = AtomicLong(0)
    private val mutablePending = MutableStateFlow<AlneMexAuthDeepLinkEvent?>(null)
    val pending: StateFlow<AlneMexAuthDeepLinkEvent?> = mutablePending.asStateFlow()

    fun offer(link: AuthLink, referrerPackage: String?) {
        mutablePending.value = AlneMexAuthDeepLinkEvent(
            id = nextId.incrementAndGet(),
            link = link,
            referrerPackage = referrerPackage,
        )
    }

    /**
     * Ids come from an incrementing counter, so a consume for an older event leaves a newer one
     * pending.
     */
    fun consume(id: Long) {
        val current = mutablePending.value ?: return
        if (current.id == id) {
            mutablePending.value = null
        }
    }
}
