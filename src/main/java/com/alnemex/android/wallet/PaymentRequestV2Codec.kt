/*
 * Parses, renders and checks the v2 payment request format. Parsing enforces the size limit, an
 * allow-list of keys, the type and version tag, and a known network. It then re-renders the result
 * and requires it to match the input exactly, so only canonical text is accepted. canonicalJson
 * builds the ordered field list that canonicalObject renders, with or without the signature.
 * validate is a separate step that applies the value rules, the recipient and identity checks, and
 * signature verification; parsing alone performs none of these.
 */
package com.alnemex.android.wallet

import java.util.Locale
import kotlin.text.Charsets

object PaymentRequestV2Codec {
    /**
     * This limit is counted in UTF-8 bytes, and the chat adapter applies the same value to
     * outbound payloads.
     */
    const val MAX_JSON_BYTES = 4096
    const val MAX_MEMO_UTF8_BYTES = 512
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is the longest allowed gap between the
     * creation and expiry times.
     */
    private const val MAX_TTL_MILLIS = 7 * 24 * 60 * 60 * 1000L
    /**
     * 5 × 60 × 1000 = 300,000 ms, which is how far the creation time may lead the caller's clock.
     */
    private const val MAX_CLOCK_FORWARD_SKEW_MILLIS = 5 * 60 * 1000L
    private const val PROTOCOL_TYPE = "alnemex_payment_request_v2"
    private const val PROTOCOL_VERSION = 2L

    fun parseCanonicalSignedJson(raw: String): PaymentRequestV2 {
        val request = try {
            // An empty string is rejected here, before any JSON parsing is attempted.
            if (raw.isEmpty() || raw.toByteArray(Charsets.UTF_8).size > MAX_JSON_BYTES) {
                throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidSize)
            }
            val object_ = parseObject(raw)
            val allowedFields = setOf(
                "type",
                "version",
                "request_id",
                "network",
                "recipient_address",
                "recipient_script_public_key_hash",
                "amount_sompi",
                "memo",
                "created_at_millis",
                "expires_at_millis",
                "nonce",
                "identity_address",
                "identity_signature",
            )
            // A single unexpected key rejects the whole request, even when every allowed field is
            // otherwise valid.
            if (object_.keys().asSequence().any { it !in allowedFields }) {
                throw PaymentRequestV2Exception(PaymentRequestV2Error.UnknownField)
            }
            if (object_.requireString("type") != PROTOCOL_TYPE || object_.requireLong("version") != PROTOCOL_VERSION) {
                throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidTypeOrVersion)
            }
            // An unrecognised network name is reported as InvalidTypeOrVersion rather than as a
            // separate error.
            val network = coreNetwork(object_.requireString("network"))
                ?: throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidTypeOrVersion)
            PaymentRequestV2(
                requestId = object_.requireString("request_id"),
                network = network,
                recipientAddress = object_.requireString("recipient_address"),
                recipientScriptPublicKeyHash = object_.requireString("recipient_script_public_key_hash"),
                amountSompi = object_.optionalLong("amount_sompi"),
                memo = object_.optionalString("memo"),
                createdAtMillis = object_.requireLong("created_at_millis"),
                expiresAtMillis = object_.requireLong("expires_at_millis"),
                nonce = object_.requireString("nonce"),
                identityAddress = object_.requireString("identity_address"),
                identitySignature = object_.requireString("identity_signature"),
            )
        } catch (exception: PaymentCanonicalJsonException) {
            // Only canonical-JSON parse failures are translated here. The
            // PaymentRequestV2Exception values thrown inside the try pass through unchanged.
            throw PaymentRequestV2Exception(
                when (exception.reason) {
                    PaymentCanonicalJsonError.InvalidJson -> PaymentRequestV2Error.InvalidJson
                    PaymentCanonicalJsonError.MissingOrInvalidField -> PaymentRequestV2Error.MissingOrInvalidField
                },
            )
        }
        // The parsed request is re-rendered with its signature and compared with the input. Text
        // that decodes to the same values but renders differently is rejected.
        if (request.canonicalSignedJson() != raw) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.NonCanonicalJson)
        }
        return request
    }

    /**
     * The always-present fields are added in alphabetical key order. amount_sompi and memo follow
     * only when they are non-null, so a null value yields no key at all rather than a JSON null.
     * identity_signature is added last, and only when includeSignature is true.
     */
    internal fun canonicalJson(value: PaymentRequestV2, includeSignature: Boolean): String = canonicalObject(buildList {
        add("created_at_millis" to CanonicalValue.Integer(value.createdAtMillis))
        add("expires_at_millis" to CanonicalValue.Integer(value.expiresAtMillis))
        add("identity_address" to CanonicalValue.Text(value.identityAddress))
        add("network" to CanonicalValue.Text(value.network.wireName))
        add("nonce" to CanonicalValue.Text(value.nonce))
        add("recipient_address" to CanonicalValue.Text(value.recipientAddress))
        add("recipient_script_public_key_hash" to CanonicalValue.Text(value.recipientScriptPublicKeyHash))
        add("request_id" to CanonicalValue.Text(value.requestId))
        add("type" to CanonicalValue.Text(PROTOCOL_TYPE))
        add("version" to CanonicalValue.Integer(PROTOCOL_VERSION))
        value.amountSompi?.let { add("amount_sompi" to CanonicalValue.Integer(it)) }
        value.memo?.let { add("memo" to CanonicalValue.Text(it)) }
        if (includeSignature) add("identity_signature" to CanonicalValue.Text(value.identitySignature))
    })

    /**
     * Returns nothing and throws at the first rule that fails, so the order of the checks decides
     * which reason is reported when several rules are broken.
     */
    fun validate(
        request: PaymentRequestV2,
        expectedIdentityAddress: String,
        expectedIdentityPublicKeyHex: String,
        nowMillis: Long,
        crypto: PaymentRequestV2Crypto,
    ) {
        if (!request.requestId.isAsciiIdentifier(16, 128)) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidRequestId)
        }
        // An absent amount is allowed, but a zero or negative amount is rejected.
        request.amountSompi?.let { amount ->
            if (amount <= 0L) throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidAmount)
        }
        // A memo, when present, must be non-empty, at most 512 UTF-8 bytes, and free of NUL
        // characters.
        request.memo?.let { memo ->
            if (
                memo.isEmpty() ||
                memo.toByteArray(Charsets.UTF_8).size > MAX_MEMO_UTF8_BYTES ||
                memo.contains('\u0000')
            ) {
                throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidMemo)
            }
        }
        // For example, with a creation time of 1,000, an expiry of 1,000 fails. An expiry of
        // 604,801,000 passes, and 604,801,001 fails.
        if (
            request.createdAtMillis <= 0L ||
            request.expiresAtMillis <= request.createdAtMillis ||
            request.expiresAtMillis - request.createdAtMillis > MAX_TTL_MILLIS
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidTimeWindow)
        }
        // A request whose expiry equals nowMillis still passes. Expiry is checked before clock
        // skew.
        if (nowMillis > request.expiresAtMillis) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.Expired)
        }
        // For example, with nowMillis at 1,000,000, a creation time of 1,300,000 passes and
        // 1,300,001 fails. A non-positive nowMillis is also reported as CreatedTooFarInFuture.
        if (
            nowMillis <= 0L ||
            request.createdAtMillis > nowMillis && request.createdAtMillis - nowMillis > MAX_CLOCK_FORWARD_SKEW_MILLIS
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.CreatedTooFarInFuture)
        }
        if (!request.nonce.isLowerHex(16)) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidNonce)
        }
        if (!request.recipientScriptPublicKeyHash.isLowerHex(32)) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidScriptHash)
        }
        if (!request.identitySignature.isLowerHex(64)) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidSignature)
        }
        // The recipient must decode as a PubKey address with the network's payment hrp. It must
        // also already be trimmed and lower-case, because variants are rejected rather than
        // normalised.
        val recipient = KaspaAddress.decode(request.recipientAddress)
        if (
            recipient?.type != KaspaAddressType.PubKey ||
            recipient.hrp != request.network.paymentHrp ||
            request.recipientAddress != request.recipientAddress.trim() ||
            request.recipientAddress != request.recipientAddress.lowercase(Locale.ROOT)
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidRecipientAddress)
        }
        // Any exception from crypto becomes null, which never equals the claimed hash, so such
        // failures are reported as InvalidScriptHash.
        val actualScriptPublicKeyHash = runCatching {
            crypto.scriptPublicKeyHashHex(request.recipientAddress).lowercase(Locale.ROOT)
        }.getOrNull()
        if (actualScriptPublicKeyHash != request.recipientScriptPublicKeyHash) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidScriptHash)
        }
        // Only the caller's expected values are normalised. The request's identity must already be
        // in its exact trimmed, lower-case form, and its decoded payload in hex must equal the
        // expected public key.
        val expectedIdentity = expectedIdentityAddress.trim().lowercase(Locale.ROOT)
        val expectedPublicKeyHex = expectedIdentityPublicKeyHex.trim().lowercase(Locale.ROOT)
        val identity = KaspaAddress.decode(request.identityAddress)
        if (
            request.identityAddress != expectedIdentity ||
            request.identityAddress != request.identityAddress.trim() ||
            request.identityAddress != request.identityAddress.lowercase(Locale.ROOT) ||
            !expectedPublicKeyHex.isLowerHex(32) ||
            identity?.type != KaspaAddressType.PubKey ||
            identity.hrp != request.network.paymentHrp ||
            identity.payload.toHex() != expectedPublicKeyHex
        ) {
            throw PaymentRequestV2Exception(PaymentRequestV2Error.WrongIdentity)
        }
        // Both a thrown exception and a false result end as InvalidSignature. The signed message
        // comes from request.signableMessage().
        val verified = runCatching {
            crypto.verifyRawUtf8(
                publicKeyHex = expectedPublicKeyHex,
                message = request.signableMessage(),
                signatureHex = request.identitySignature,
            )
        }.getOrDefault(false)
        if (!verified) throw PaymentRequestV2Exception(PaymentRequestV2Error.InvalidSignature)
    }
}
