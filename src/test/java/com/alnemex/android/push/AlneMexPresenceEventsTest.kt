package com.alnemex.android.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlneMexPresenceEventsTest {
    private val me = "kaspa:presence-me"

    // Parsed from FCM data as the push service parses it.
    private fun push(type: String, sender: String, at: Long) =
        AlneMexPushPayload.fromData(mapOf("type" to type, "sender" to sender, "timestamp" to at.toString()))!!

    @Test
    fun typingShowsUntilANewerStopAndALateStaleStopIsIgnored() {
        val now = System.currentTimeMillis()
        val started = AlneMexPresenceEvents.ingest(me, push("presence_typing_start", " Kaspa:Peer-A ", now - 1_000L))!!
        assertTrue(started.isTyping(System.currentTimeMillis()))
        // The same peer in another case and padding is one key.
        val snapshot = AlneMexPresenceEvents.presence.value
        assertEquals(started, AlneMexPresenceEvents.presenceFor(snapshot, " KASPA:PRESENCE-ME", "kaspa:peer-a"))

        // A stop that was sent before the start arrives late: the peer is still typing.
        val stale = AlneMexPresenceEvents.ingest(me, push("typing_stop", "kaspa:peer-a", now - 2_000L))!!
        assertTrue(stale.isTyping(System.currentTimeMillis()))
        assertEquals(now - 1_000L, stale.lastActiveAtMillis)

        val stopped = AlneMexPresenceEvents.ingest(me, push("presence_typing_stop", "kaspa:peer-a", now))!!
        assertFalse(stopped.isTyping(System.currentTimeMillis()))
        assertEquals(now, stopped.lastActiveAtMillis)
    }

    @Test
    fun probesAndPushesWithoutALocalWalletChangeNothing() {
        val now = System.currentTimeMillis()
        assertNull(AlneMexPresenceEvents.ingest(me, push("alnemex_modern_probe_v1", "kaspa:peer-b", now)))
        assertNull(AlneMexPresenceEvents.ingest(" ", push("presence_activity", "kaspa:peer-b", now)))
        assertNull(AlneMexPresenceEvents.presenceFor(AlneMexPresenceEvents.presence.value, me, "kaspa:peer-b"))
        // A sender clock far ahead is held to the skew limit, so it can't pin the peer active for hours.
        val ahead = AlneMexPresenceEvents.ingest(me, push("presence_activity", "kaspa:peer-b", now + 3_600_000L))!!
        assertTrue(ahead.lastActiveAtMillis <= System.currentTimeMillis() + 30_000L)
    }
}
