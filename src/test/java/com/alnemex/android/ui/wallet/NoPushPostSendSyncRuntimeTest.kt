package com.alnemex.android.ui.wallet

import com.alnemex.android.push.AlneMexPushAvailability
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class NoPushPostSendSyncRuntimeTest {
    @After
    fun resetAvailability() {
        AlneMexPushAvailabilityRuntime.setForTests(AlneMexPushAvailability.Unknown)
    }

    @Test
    fun postSendSignalReachesTheSyncOnlyWithoutPushAndForDirectPeers() = runBlocking {
        val next = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5_000) { NoPushPostSendSyncRuntime.requests.first() }
        }
        // Push works: no fallback sync is asked for.
        AlneMexPushAvailabilityRuntime.setForTests(AlneMexPushAvailability.Enabled)
        NoPushPostSendSyncRuntime.signal("kaspa:qpushpeer")
        // Push is off: a group id (a harmless mistake) is ignored, a direct peer is trimmed and sent on.
        AlneMexPushAvailabilityRuntime.setForTests(AlneMexPushAvailability.ConfirmedDisabled)
        NoPushPostSendSyncRuntime.signal("group:abc")
        NoPushPostSendSyncRuntime.signal("  kaspa:qdirectpeer ")
        assertEquals("kaspa:qdirectpeer", next.await().peerAddress)
    }
}
