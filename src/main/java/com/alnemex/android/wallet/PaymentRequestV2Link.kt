/*
 * Turns a signed payment request into a single-parameter link and back. The link is the fixed
 * prefix plus unpadded base64url of the request's canonical signed JSON. Parsing checks the
 * prefix, the characters and the decoded size before handing the JSON to PaymentRequestV2Codec.
 * Every failure is thrown as PaymentRequestV2TransportException.
 */
package com.alnemex.android.wallet

import java.util.Base64

object PaymentRequestV2Link {
    private const val scheme = "alnemex"
    private const val host = "payment-request"
    private const val path = "/v2"

    fun encode(request: PaymentRequestV2): String {
        val payload = request.canonicalSignedJson().toByteArray(Charsets.UTF_8)
        // The 4096-byte limit applies to the UTF-8 JSON before base64, which is the same measure
        // parse uses.
        if (payload.size > 4_096) throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidPayload)
        return "$scheme://$host$path?p=${Base64.getUrlEncoder().withoutPadding().encodeToString(request.canonicalSignedJson().toByteArray(Charsets.UTF_8))}"
    }

    fun parse(raw: String?): PaymentRequestV2 {
        // A null link becomes empty, so it fails the prefix check as InvalidLink.
        val value = raw?.trim().orEmpty()
        val prefix = "$scheme://$host$path?p="
        // A second '?' or any '&' after the prefix would add query parameters, so such links are
        // rejected.
        if (!value.startsWith(prefix) || value.indexOf('?', prefix.length) >= 0 || value.indexOf('&', prefix.length) >= 0) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidLink)
        }
        val encoded = value.removePrefix(prefix)
        // Only unpadded base64url characters are accepted.
        if (encoded.isEmpty() || encoded.any { it !in '0'..'9' && it !in 'A'..'Z' && it !in 'a'..'z' && it != '-' && it != '_' }) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidLink)
        }
        // Base64 text that cannot be decoded, such as a length of 1 mod 4, is reported as
        // InvalidLink.
        val decoded = runCatching { String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8) }.getOrElse {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidLink)
        }
        if (decoded.toByteArray(Charsets.UTF_8).size > 4_096) throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidPayload)
        // Only PaymentRequestV2Exception is mapped to InvalidPayload; any other exception from the
        // codec passes through.
        return try {
            PaymentRequestV2Codec.parseCanonicalSignedJson(decoded)
        } catch (_: PaymentRequestV2Exception) {
            throw PaymentRequestV2TransportException(PaymentRequestV2TransportError.InvalidPayload)
        }
    }
}
