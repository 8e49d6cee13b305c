/*
 * Holds at most one pending request to open address-only contact entry and publishes it as a
 * StateFlow. Each offer replaces any earlier request under a fresh, increasing id, and consume
 * clears the request only while that id is still current.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ContactAddressOnlyEntryInbox {
    private val nextRequestId = AtomicLong(0L)
    private val mutableRequests = MutableStateFlow<ContactAddressOnlyEntryRequest?>(null)

    val requests: StateFlow<ContactAddressOnlyEntryRequest?> = mutableRequests.asStateFlow()

    fun offer(initialAddressOrDomain: String? = null) {
        // Trimming turns blank input into null, so a request never carries only whitespace.
        mutableRequests.value = ContactAddressOnlyEntryRequest(
            requestId = nextRequestId.incrementAndGet(),
            initialAddressOrDomain = initialAddressOrDomain
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
        )
    }

    fun consume(requestId: Long) {
        // A stale id leaves a newer request in place, so consuming an old request cannot drop a
        // later offer.
        if (mutableRequests.value?.requestId == requestId) {
            mutableRequests.value = null
        }
    }
}
