/*
 * Checks the avatar transport state store's upload rate limit and its retry-after memory, both
 * keyed by an owner address and a peer address. consumeUploadGeneratingRequest returns null when a
 * request may go ahead; otherwise it returns the time at which it may.
 */
package com.alnemex.android.profile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileAvatarV2TransportStateStoreTest {
    private val store = ProfileAvatarV2TransportStateStore(RuntimeEnvironment.getApplication())

    @Test
    fun uploadRequestsAreLimitedPerRequesterWithinTheWindow() {
        val hour = ProfileAvatarV2TransportStateStore.uploadRateWindowMillis
        // Starts ten windows in, well away from zero.
        val start = 10 * hour
        assertNull(store.consumeUploadGeneratingRequest("kaspa:me", "kaspa:peer", start))
        assertNull(store.consumeUploadGeneratingRequest("kaspa:me", "kaspa:peer", start + 1_000L))
        assertNull(store.consumeUploadGeneratingRequest("kaspa:me", "kaspa:peer", start + 2_000L))
        // The fourth request waits until the oldest attempt leaves the window; another requester does not.
        assertEquals(start + hour, store.consumeUploadGeneratingRequest("kaspa:me", "kaspa:peer", start + 3_000L))
        // The limit is counted per peer, so the same owner asking for another peer at the same
        // moment passes.
        assertNull(store.consumeUploadGeneratingRequest("kaspa:me", "kaspa:other", start + 3_000L))
        // One millisecond after the first attempt leaves the window, the peer is allowed again.
        assertNull(store.consumeUploadGeneratingRequest("kaspa:me", "kaspa:peer", start + hour + 1L))
    }

    @Test
    fun retryAfterHoldsOnlyUntilItsDeadline() {
        store.rememberRetryAfter(" Kaspa:Me ", "kaspa:peer", retryAfterMillis = 5_000L)
        // The harmless mistake: the scope is given in another case and with spaces; the tag normalizes it.
        assertEquals(5_000L, store.activeRetryAfter("kaspa:me", "kaspa:peer", nowMillis = 4_000L))
        // At the deadline itself the retry-after no longer holds.
        assertNull(store.activeRetryAfter("kaspa:me", "kaspa:peer", nowMillis = 5_000L))
        assertNull(store.activeRetryAfter("kaspa:me", "kaspa:peer", nowMillis = 1_000L))
    }
}
