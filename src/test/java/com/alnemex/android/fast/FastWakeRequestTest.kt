/*
 * Plain JUnit tests of FastMessageEnvelope.toWakeRequest, which turns an envelope into a push
 * wake. A wake either points to a stored envelope by reference or carries the serialized envelope
 * inline. Blank references fall back to inline, and blank ciphertext is rejected.
 */
package com.alnemex.android.fast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FastWakeRequestTest {
    /**
     * Builds an envelope with fixed ids and a creation time of 1_000 and no expiry; only the
     * delivery kind, reference and ciphertext vary.
     */
    private fun envelope(delivery: FastMessageDeliveryKind, ref: String?, ciphertext: String = "c2VjcmV0") = FastMessageEnvelope(
        fastMessageId = "m1",
        fromWallet = "kaspa:sender",
        toWallet = "kaspa:recipient",
        routeAlias = "alias1",
        payloadKind = "text",
        deliveryKind = delivery,
        createdAtMillis = 1_000L,
        expiresAtMillis = null,
        encrypted = FastEncryptedEnvelope(algorithm = "aes-256-gcm", keyId = null, nonce = "bm9uY2U=", ciphertext = ciphertext),
        envelopeRef = ref,
    )

    @Test
    fun referenceEnvelopeWakesByReferenceAndInlineCarriesTheEnvelope() {
        val byRef = envelope(FastMessageDeliveryKind.Reference, "ref-1").toWakeRequest()
        assertEquals("alnemex_fast_ref_v1", byRef.type)
        assertEquals("ref-1", byRef.envelopeRef)
        assertNull(byRef.inlineEnvelope)
        assertEquals("kaspa:sender", byRef.fromWallet)
        assertEquals("alias1", byRef.routeAlias)
        // The collapse key is "fast:", the recipient wallet, ":" and the message id.
        assertEquals("fast:kaspa:recipient:m1", byRef.collapseKey)
        // No expiry on the envelope: seven days after creation.
        assertEquals(1_000L + 7L * 24 * 60 * 60 * 1000, byRef.expiresAtMillis)

        val inline = envelope(FastMessageDeliveryKind.Inline, null).toWakeRequest()
        assertEquals("alnemex_fast_inline_v1", inline.type)
        // An inline wake carries the serialized envelope, including its ciphertext field, and has
        // no envelopeRef.
        assertTrue(inline.inlineEnvelope!!.contains("\"ciphertext\""))
    }

    @Test
    fun referenceWithoutUsableRefFallsBackToInline() {
        // A reference that is blank after trimming counts as none: the wake falls back to inline,
        // and envelopeRef stays null.
        val request = envelope(FastMessageDeliveryKind.Reference, "   ").toWakeRequest()
        assertEquals("alnemex_fast_inline_v1", request.type)
        assertNull(request.envelopeRef)
    }

    @Test(expected = IllegalArgumentException::class)
    fun blankCiphertextNeverBecomesAWake() {
        // toWakeRequest throws IllegalArgumentException for ciphertext that is only whitespace.
        envelope(FastMessageDeliveryKind.Inline, null, ciphertext = " ").toWakeRequest()
    }
}
