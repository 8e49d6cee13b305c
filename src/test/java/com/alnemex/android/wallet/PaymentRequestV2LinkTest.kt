/*
 * Checks that PaymentRequestV2Link.encode and parse round-trip a fixed request. It also checks
 * that parse refuses a payload whose JSON differs from the canonical signed form only by
 * whitespace. The tampered link is assembled by hand with the alnemex scheme, the
 * payment-request/v2 path and the p parameter, base64url-encoded without padding.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentRequestV2LinkTest {
    private val request = PaymentRequestV2(
        requestId = "kpr2_0123456789abcdef0123456789abcdef",
        network = CoreNetwork.Mainnet,
        recipientAddress = "kaspa:qrecipient",
        recipientScriptPublicKeyHash = "ab".repeat(32),
        amountSompi = 150_000_000L,
        memo = "Kaffee \"gross\"",
        createdAtMillis = 1_700_000_000_000L,
        expiresAtMillis = 1_700_000_600_000L,
        nonce = "cd".repeat(16),
        identityAddress = "kaspa:qidentity",
        identitySignature = "ef".repeat(64),
    )

    @Test
    fun scannedLinkYieldsTheSignedRequestAndReformattedJsonIsRefused() {
        val link = PaymentRequestV2Link.encode(request)
        assertEquals(request, PaymentRequestV2Link.parse(link))

        // Same fields with one extra space: not the exact bytes the signature was made over.
        val reformatted = "{ " + request.canonicalSignedJson().removePrefix("{")
        val tampered = "alnemex://payment-request/v2?p=" +
            Base64.getUrlEncoder().withoutPadding().encodeToString(reformatted.toByteArray())
        val error = assertThrows(PaymentRequestV2TransportException::class.java) {
            PaymentRequestV2Link.parse(tampered)
        }
        // The whitespace change alone is enough for the payload to be refused as InvalidPayload.
        assertEquals(PaymentRequestV2TransportError.InvalidPayload, error.reason)
    }
}
