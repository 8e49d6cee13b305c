/*
 * Round-trips a 32-byte public key through KaspaAddress.fromPublicKey and decode. It checks that
 * isValid accepts the address in upper case, and that changing the final character makes both
 * decode and isValid refuse it.
 */
package com.alnemex.android.wallet

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KaspaAddressTest {
    @Test
    fun publicKeyAddressRoundTripsAndMistypedCharacterIsRefused() {
        // This is a fixed key in which byte i is 7i+1, giving 1, 8, 15 and so on.
        val publicKey = ByteArray(32) { (it * 7 + 1).toByte() }
        val address = KaspaAddress.fromPublicKey(publicKey)
        assertTrue(address.startsWith("kaspa:q"))

        val decoded = KaspaAddress.decode(address)!!
        assertEquals(KaspaAddressType.PubKey, decoded.type)
        assertArrayEquals(publicKey, decoded.payload)
        assertTrue(KaspaAddress.isValid(address.uppercase()))

        // One mistyped character breaks the checksum.
        val last = address.last()
        // Swapping between q and p guarantees that the last character really changes, whatever it
        // was.
        val mistyped = address.dropLast(1) + (if (last == 'q') 'p' else 'q')
        assertNull(KaspaAddress.decode(mistyped))
        assertFalse(KaspaAddress.isValid(mistyped))
    }
}
