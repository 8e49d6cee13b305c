package com.alnemex.android.fast

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FastSendRoutePreferenceStoreTest {
    @Test
    fun peerOverrideWinsOverTheAutomaticDefault() {
        val store = FastSendRoutePreferenceStore(RuntimeEnvironment.getApplication())
        // Nothing stored: the Automatic default follows the caller's automatic mode.
        assertEquals(FastSendRouteMode.Fast, store.load("kaspa:peer", FastSendRouteMode.Fast))

        // The harmless mistake: the peer address is saved with padding and capitals.
        store.save("  Kaspa:PEER ", FastSendRouteMode.Chain)
        assertEquals(FastSendRouteMode.Chain, store.load("kaspa:peer", FastSendRouteMode.Fast))
        assertEquals(FastSendRouteMode.Fast, store.load("kaspa:other", FastSendRouteMode.Fast))

        store.saveFastAsDefaultForPeer("kaspa:other")
        store.clear("KASPA:PEER")
        assertEquals(FastSendRouteDefaultMode.Fast, store.loadDefault())
        assertEquals(FastSendRouteMode.Fast, store.load("kaspa:peer"))
    }
}
