package com.alnemex.android.fast

import com.alnemex.android.LocalJsonServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FastPushClientTest {
    @Test
    fun sendWakePostsToBrokerEvenWithSloppyBaseUrl() = runBlocking {
        LocalJsonServer { _, _ ->
            200 to """{"accepted":true,"deduped":false,"fast_message_id":"m1","target_count":2,"delivery_mode":"fcm","ok":true}"""
        }.use { server ->
            // The harmless mistake: spaces and a trailing slash around the configured base URL.
            val client = FastPushClient(baseUrl = "  ${server.baseUrl}/  ", sharedToken = "")
            var started = false
            val result = client.sendWake(
                FastPushWakeRequest(
                    type = "alnemex_fast_v1",
                    fastMessageId = "m1",
                    fromWallet = "kaspa:sender",
                    toWallet = "kaspa:receiver",
                    routeAlias = "alias",
                    payloadKind = "text",
                    deliveryKind = "inline",
                    createdAtMillis = 1_000L,
                    expiresAtMillis = 2_000L,
                    collapseKey = "c",
                    dedupeKey = "  ",
                ),
                onTransportStarted = { started = true },
            )

            assertTrue(started)
            assertTrue(result.accepted)
            assertEquals(2, result.targetCount)
            val request = server.requests.single()
            assertTrue(request, request.startsWith("POST /v1/fast-push/send {"))
            // A blank dedupe key is left out of the wire body.
            assertTrue(request, "dedupe_key" !in request && "\"transport_mode\":\"fast\"" in request)
        }
    }
}
