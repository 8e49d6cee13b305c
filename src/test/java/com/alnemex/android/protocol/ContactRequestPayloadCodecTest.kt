/*
 * Builds a contact-request open payload from untidy inputs, parses it back with
 * ContactRequestPayloadCodec.parse and checks how each field is normalized. It then builds a
 * response from the parsed values with a misspelt status and checks that parse yields null for it.
 */
package com.alnemex.android.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactRequestPayloadCodecTest {
    @Test
    fun openRequestRoundTripsAndAResponseWithAMistypedStatusIsDropped() {
        val content = ContactRequestPayloadCodec.buildOpen(
            requestKey = "",
            requesterAddress = "Kaspa:QPAlice",
            targetAddress = "kaspa:qpbob",
            requesterDisplayName = " Alice ",
            requestedAtMillis = 1_700_000_000_000,
            purpose = "contact_invite_v2",
            inviteId = "inv-7",
            inviteMode = ContactInviteV2Mode.Live,
            inviteAutoAccept = true,
            capabilities = listOf("chat", " chat "),
        )

        val open = ContactRequestPayloadCodec.parse(content) as ContactRequestOpenPayload
        // The key was passed empty, so it comes back derived from the two addresses, both
        // lowercased: "Kaspa:QPAlice" and "kaspa:qpbob" give "kaspa:qpalice->kaspa:qpbob".
        assertEquals("kaspa:qpalice->kaspa:qpbob", open.requestKey)
        assertEquals("kaspa:qpalice", open.requesterAddress)
        assertEquals("kaspa:qpalice", open.listenAddress)
        assertEquals("Alice", open.requesterDisplayName)
        assertEquals(1_700_000_000_000, open.requestedAtMillis)
        assertEquals(ContactInviteV2Mode.Live, open.inviteMode)
        assertEquals(true, open.inviteAutoAccept)
        // The two entries differ only by padding, so after trimming they collapse into one.
        assertEquals(listOf("chat"), open.capabilities)

        val response = ContactRequestPayloadCodec.buildResponse(
            requestKey = open.requestKey.orEmpty(),
            requesterAddress = open.requesterAddress,
            responderAddress = open.targetAddress,
            status = "acepted",
        )
        // The response is rebuilt from the parsed open payload, so only the misspelt status can be
        // what makes parse return null.
        assertNull(ContactRequestPayloadCodec.parse(response))
    }
}
