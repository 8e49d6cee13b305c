/*
 * Wraps an encrypted body and an alias in a contextual envelope, hex-encodes its UTF-8 bytes as
 * the transport form and reads it back with parseTransport. The alias comes back trimmed, and an
 * alias holding a line break makes contextualMessage throw.
 */
package com.alnemex.android.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KasiaPayloadTest {
    @Test
    fun contextualEnvelopeIsReadBackFromHexTransportAndAMultiLineAliasIsRefused() {
        val wire = KasiaPayload.contextualMessage(alias = " alias-1 ", encryptedPayload = "c2VhbGVk")
        val transport = Hex.encode(wire.toByteArray(Charsets.UTF_8))

        val parsed = KasiaPayload.parseTransport(transport)
        assertEquals(KasiaPayloadType.ContextualMessage, parsed.type)
        assertEquals("alias-1", parsed.alias)
        assertEquals("c2VhbGVk", parsed.body)

        assertThrows(IllegalArgumentException::class.java) {
            KasiaPayload.contextualMessage(alias = "alias\n1", encryptedPayload = "c2VhbGVk")
        }
    }
}
