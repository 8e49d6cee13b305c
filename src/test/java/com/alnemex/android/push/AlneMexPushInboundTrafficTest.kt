package com.alnemex.android.push

import com.alnemex.android.chat.OutboxTrafficCoordinator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A processed push counts as inbound traffic: the next background broadcast waits for the quiet window. */
@RunWith(RobolectricTestRunner::class)
class AlneMexPushInboundTrafficTest {
    private fun backgroundBroadcastMillis(): Long = runBlocking {
        val started = System.nanoTime()
        OutboxTrafficCoordinator.withBroadcastSlot(emptyList(), emptyMap()) {}
        (System.nanoTime() - started) / 1_000_000
    }

    @Test
    fun aProcessedPushDefersTheNextBackgroundBroadcast() {
        val quiet = backgroundBroadcastMillis()
        val payload = AlneMexPushPayload.fromData(mapOf("type" to "pulse_reply", "post_id" to "p1"))!!
        // The first push warms the processor up; the second arrives just before the broadcast.
        repeat(2) { runBlocking { AlneMexPushMessageProcessor.process(RuntimeEnvironment.getApplication(), payload) } }
        val afterPush = backgroundBroadcastMillis()
        assertTrue("quiet=$quiet afterPush=$afterPush", quiet < 500 && afterPush >= 500)
    }
}
