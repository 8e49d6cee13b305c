package com.alnemex.android.door

import com.alnemex.android.LocalJsonServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DoorOpenRequestTest {
    @Test
    fun pendingDoorRequestIsHandedOutOnceAndSignedEnvelopeReachesController() {
        val context = RuntimeEnvironment.getApplication()
        // A blank door id is not a pending request.
        DoorPendingOpenStore.save(context, PendingDoorOpenRequest(doorId = "  ", autoPrompt = true))
        assertNull(DoorPendingOpenStore.consume(context))

        DoorPendingOpenStore.save(context, PendingDoorOpenRequest(doorId = " garage ", autoPrompt = false))
        assertEquals(PendingDoorOpenRequest("garage", autoPrompt = false), DoorPendingOpenStore.consume(context))
        assertNull(DoorPendingOpenStore.consume(context))

        val payload = DoorOpenPayload("ctrl-1", "garage", "door-garage-1", "n-1", "2026-01-01T00:00:00Z", ttlSec = 2)
        val signable = DirectDoorControlSignablePayload("mainnet", " KASPA:QAB ", "02AB", "ctrl-1", payload.toCanonicalJson())
            .toCanonicalJson()
        LocalJsonServer { _, _ -> 200 to """{"ok":true,"message":"geoeffnet","requestId":" door-garage-1 "}""" }.use { server ->
            val result = DoorControlClient("${server.baseUrl}/api/door-control/v1/open")
                .send(DirectDoorControlEnvelope(signable, "sig-hex"))

            assertEquals(DoorControlResult(ok = true, message = "geoeffnet", requestId = "door-garage-1"), result)
            val sent = JSONObject(server.requests.single().removePrefix("POST /api/door-control/v1/open "))
            assertEquals("raw_utf8", sent.getString("signatureMode"))
            val signed = JSONObject(sent.getString("signableMessage"))
            assertEquals("kaspa:qab", signed.getString("senderAddress"))
            assertEquals(5, JSONObject(signed.getString("payload")).getInt("ttlSec"))
        }
    }
}
