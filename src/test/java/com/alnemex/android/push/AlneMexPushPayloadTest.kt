package com.alnemex.android.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlneMexPushPayloadTest {
    @Test
    fun fcmDataBecomesANotifiablePayload() {
        val payload = AlneMexPushPayload.fromData(
            mapOf("type" to " Image ", "tx_id" to "ab12", "sender" to "kaspa:qabcdefghijklmnop"),
        )!!
        assertEquals("image", payload.type)
        assertTrue(payload.shouldNotify())
        assertEquals("qabcdefg...mnop", payload.title())
        assertEquals("ab12", payload.getNotificationKey())

        // Mistake: a sender written as the text "null" is no sender, so nothing here can be acted on.
        assertNull(AlneMexPushPayload.fromData(mapOf("type" to "image", "sender" to "null", "payload" to "x")))

        // Avatar changes that carry only their sender and time are told apart by them, so one does not replace another.
        val avatarChange = { sender: String ->
            AlneMexPushPayload.fromData(mapOf("type" to "profile_avatar_changed", "sender" to sender, "timestamp" to "1700000000000"))!!
        }
        assertTrue(avatarChange("kaspa:qalice").getNotificationKey() != avatarChange("kaspa:qbob").getNotificationKey())
    }
}
