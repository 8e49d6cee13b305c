/*
 * Round-trips a groups v2 message. The body is encrypted under a generated epoch key and wrapped
 * by the codec into a signed event. That event is parsed again the way the feed server delivers it
 * and checked by hash. The body is then decrypted with a context rebuilt from the received fields
 * and translated into a local group payload. Finally, changing any field after the fact is checked
 * to break the hash.
 */
package com.alnemex.android.protocol

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneMexGroupsV2MessageTest {
    @Test
    fun sealedGroupMessageArrivesAsLocalPayloadAndAnAlteredEventFailsItsHash() = runBlocking {
        val epochKey = AlneMexGroupsV2EpochKey.generate(groupId = "grp-1")
        // The key lookup returns the epoch key only when both the group id and the epoch id of the
        // context match, and null otherwise.
        val provider = AlneMexGroupsV2AesGcmBodyCryptoProvider({ context ->
            epochKey.takeIf { it.groupId == context.groupId && it.epochId == context.epochId }
        })
        // The receiving side must rebuild these same five values from the event, or the lookup and
        // decryption would not match.
        val sendContext = AlneMexGroupsV2BodyCryptoContext("grp-1", "ge_1", epochKey.epochId, 1, "message")
        val ciphertext = provider.encryptMessageBody(
            AlneMexGroupsV2MessageBody(groupId = "grp-1", messageId = "gm_1", text = "Hallo Gruppe"),
            sendContext,
        )
        val sent = AlneMexGroupsV2EventCodec.buildMessageEvent(
            groupId = "grp-1",
            eventId = "ge_1",
            epochId = epochKey.epochId,
            membershipVersion = 1,
            senderWallet = "Kaspa:QPSender",
            senderDeviceId = "device-1",
            createdAtMillis = 1_700_000_000_000,
            bodyCiphertext = ciphertext,
            publicKeyHint = "hint",
            signer = { "signed" },
        )

        // The feed server fills in its sequence number before handing the event on.
        val received = AlneMexGroupsV2Event.parse(JSONObject(sent.json.toString()).put("server_seq", 42).toString())!!
        assertTrue(received.isGroupsV2Event())
        assertTrue(received.eventHashMatches())
        // The sender wallet was given as "Kaspa:QPSender" and comes back in lower case.
        assertEquals("kaspa:qpsender", received.signature?.signerWallet)

        val receiveContext = AlneMexGroupsV2BodyCryptoContext(
            received.groupId, received.eventId, received.epochId!!, received.membershipVersion!!.toInt(), received.bodyKind!!,
        )
        val plaintext = provider.decryptBody(received.bodyCiphertext!!, receiveContext)
        val local = AlneMexGroupPayload.parseOrNull(AlneMexGroupsV2LocalBodyTranslator.localGroupPayload(plaintext, received))!!
        assertTrue(local.isMessage)
        assertEquals("Hallo Gruppe", local.message)
        assertEquals("gm_1", local.groupMessageId)
        assertEquals("kaspa:qpsender", local.actorAddress)

        // Changing only sender_device_id is enough to break the hash.
        val altered = AlneMexGroupsV2Event(JSONObject(received.json.toString()).put("sender_device_id", "device-2"))
        assertFalse(altered.eventHashMatches())
    }
}
