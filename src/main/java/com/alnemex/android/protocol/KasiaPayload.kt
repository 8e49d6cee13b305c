/*
 * Builds and reads single-line envelope strings whose fixed text prefix marks a payload as
 * handshake, contextual message, payment or self-stash. Builders check each part with
 * requireEnvelopePart, or requireHexEnvelopePart for hex variants, then prepend the prefix. typeOf
 * picks the kind by prefix, and parse strips it and splits out a contextual alias. parseTransport
 * falls back to hex prefixes or fully hex-encoded input when plain parsing yields Unknown.
 */
package com.alnemex.android.protocol

object KasiaPayload {
    private const val prefix = "ciph_msg:1:"
    private const val contextualPrefix = "${prefix}comm:"
    private const val handshakePrefix = "${prefix}handshake:"
    private const val paymentPrefix = "${prefix}payment:"
    private const val legacyPaymentPrefix = "${prefix}pay:"
    private const val selfStashPrefix = "${prefix}self_stash:"
    /**
     * Hex forms of the UTF-8 prefixes let parseTransport spot payloads whose prefix was
     * hex-encoded; contextual and self-stash have no hex form here.
     */
    private val handshakePrefixHex = Hex.encode(handshakePrefix.toByteArray(Charsets.UTF_8))
    private val paymentPrefixHex = Hex.encode(paymentPrefix.toByteArray(Charsets.UTF_8))
    private val legacyPaymentPrefixHex = Hex.encode(legacyPaymentPrefix.toByteArray(Charsets.UTF_8))

    /**
     * Null or blank input trims to empty and yields Unknown; no prefix is a prefix of another, so
     * branch order doesn't matter, e.g. ciph_msg:1:pay:x is Payment.
     */
    fun typeOf(payload: String?): KasiaPayloadType {
        val value = payload?.trim().orEmpty()
        return when {
            value.startsWith(handshakePrefix) -> KasiaPayloadType.Handshake
            value.startsWith(contextualPrefix) -> KasiaPayloadType.ContextualMessage
            value.startsWith(paymentPrefix) -> KasiaPayloadType.Payment
            value.startsWith(legacyPaymentPrefix) -> KasiaPayloadType.Payment
            value.startsWith(selfStashPrefix) -> KasiaPayloadType.SelfStash
            else -> KasiaPayloadType.Unknown
        }
    }

    fun parse(payload: String?): ParsedKasiaPayload {
        var value = payload?.trim().orEmpty()
        return when (typeOf(value)) {
            KasiaPayloadType.Handshake -> ParsedKasiaPayload(
                type = KasiaPayloadType.Handshake,
                body = value.removePrefix(handshakePrefix),
            )
            KasiaPayloadType.ContextualMessage -> parseContextual(value)
            KasiaPayloadType.Payment -> ParsedKasiaPayload(
                type = KasiaPayloadType.Payment,
                body = value.removePrefix(paymentPrefix).removePrefix(legacyPaymentPrefix),
            )
            KasiaPayloadType.SelfStash -> ParsedKasiaPayload(
                type = KasiaPayloadType.SelfStash,
                body = value.removePrefix(selfStashPrefix),
            )
            KasiaPayloadType.Unknown -> ParsedKasiaPayload(type = KasiaPayloadType.Unknown)
        }
    }

    fun parseTransport(payload: String?): ParsedKasiaPayload {
        val value = payload?.trim().orEmpty()
        val parsed = parse(value)
        // A recognised plain-text envelope wins; the hex checks below only run on input parse left
        // Unknown.
        if (parsed.type != KasiaPayloadType.Unknown) {
            return parsed
        }

        // Transport payloads may arrive hex-encoded, either with a known hex prefix or fully encoded.
        val normalized = value.lowercase()
        return when {
            normalized.startsWith(handshakePrefixHex) -> ParsedKasiaPayload(
                type = KasiaPayloadType.Handshake,
                body = normalized.removePrefix(handshakePrefixHex),
            )
            normalized.startsWith(paymentPrefixHex) -> ParsedKasiaPayload(
                type = KasiaPayloadType.Payment,
                body = normalized.removePrefix(paymentPrefixHex),
            )
            normalized.startsWith(legacyPaymentPrefixHex) -> ParsedKasiaPayload(
                type = KasiaPayloadType.Payment,
                body = normalized.removePrefix(legacyPaymentPrefixHex),
            )
            // Even-length all-hex input is decoded as UTF-8 and parsed again; a decode failure or
            // a still-Unknown result both return Unknown with the lowercased hex as body.
            isLikelyHex(normalized) -> runCatching {
                parse(Hex.decode(normalized).toString(Charsets.UTF_8))
            }.getOrElse {
                ParsedKasiaPayload(type = KasiaPayloadType.Unknown, body = normalized)
            }.let {
                if (it.type == KasiaPayloadType.Unknown) {
                    ParsedKasiaPayload(type = KasiaPayloadType.Unknown, body = normalized)
                } else {
                    it
                }
            }
            else -> ParsedKasiaPayload(type = KasiaPayloadType.Unknown, body = value)
        }
    }

    /**
     * Alias a1 and payload xyz give ciph_msg:1:comm:a1:xyz, which parse reads back as alias a1 and
     * body xyz.
     */
    fun contextualMessage(alias: String, encryptedPayload: String): String =
        "$contextualPrefix${requireEnvelopePart(alias, "alias")}:${requireEnvelopePart(encryptedPayload, "encryptedPayload")}"

    fun handshake(encryptedPayload: String): String =
        "$handshakePrefix${requireEnvelopePart(encryptedPayload, "encryptedPayload")}"

    fun payment(encryptedPayload: String): String =
        "$paymentPrefix${requireEnvelopePart(encryptedPayload, "encryptedPayload")}"

    fun handshakeWireHex(encryptedPayloadHex: String): String =
        "$handshakePrefixHex${requireHexEnvelopePart(encryptedPayloadHex, "encryptedPayloadHex")}"

    fun paymentWireHex(encryptedPayloadHex: String): String =
        "$paymentPrefixHex${requireHexEnvelopePart(encryptedPayloadHex, "encryptedPayloadHex")}"

    fun selfStash(payload: String): String =
        "$selfStashPrefix${requireEnvelopePart(payload, "payload")}"

    private fun parseContextual(payload: String): ParsedKasiaPayload {
        val value = payload.removePrefix(contextualPrefix)
        // Colon beats pipe when both appear: a|b:c splits into alias a|b and body c, and only the
        // first separator splits, so later ones stay in the body.
        val split = when {
            ":" in value -> ":"
            "|" in value -> "|"
            else -> null
        }
        if (split == null) {
            return ParsedKasiaPayload(KasiaPayloadType.ContextualMessage, body = value)
        }
        return ParsedKasiaPayload(
            type = KasiaPayloadType.ContextualMessage,
            alias = value.substringBefore(split),
            body = value.substringAfter(split),
        )
    }

    /**
     * Returns the trimmed value, throwing IllegalArgumentException when it is empty or holds CR or
     * LF, so each envelope stays one line.
     */
    private fun requireEnvelopePart(value: String, label: String): String =
        value.trim().also {
            require(it.isNotEmpty()) { "$label is required" }
            require(it.indexOfAny(charArrayOf('\n', '\r')) == -1) { "$label must be a single line" }
        }

    private fun requireHexEnvelopePart(value: String, label: String): String {
        val normalized = requireEnvelopePart(value, label).lowercase()
        // After lowercasing, the part needs even length and only 0-9/a-f: ABC fails as odd, AB0F
        // passes as ab0f.
        require(normalized.length % 2 == 0 && normalized.all { it in '0'..'9' || it in 'a'..'f' }) {
            "$label must be hex"
        }
        return normalized
    }

    /**
     * Callers pass lowercased input; empty or odd-length strings fail before the character scan.
     */
    private fun isLikelyHex(value: String): Boolean =
        value.isNotEmpty() && value.length % 2 == 0 && value.all { it in '0'..'9' || it in 'a'..'f' }
}
