/*
 * Builds request bodies for the challenge, upload-metadata and status calls, and decodes provider
 * responses into typed challenge, receipt and status objects. Each request body is written by hand
 * as JSON with keys in alphabetical order and no whitespace. Each decoder follows the same steps.
 * It parses a size-limited, strictly UTF-8 body with org.json and reads each field through the
 * strict readers. It then re-encodes the result and requires the original bytes to equal that
 * encoding exactly. Malformed or non-matching input is reported through clientFail with
 * InvalidResponse.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject

object WalletKnsImageProviderWireCodec {
    /**
     * Keys are alphabetical at both levels: authorization (authorization_id, authorized_at_millis,
     * descriptor_sha256, expires_at_millis), descriptor, descriptor_signature_hex,
     * provider_idempotency_id, version. Strings pass through jsonString. Millisecond values are
     * written as bare numbers. The descriptor's canonicalJson is embedded as is. The parts are
     * joined with no separator.
     */
    fun challengeRequest(
        descriptor: WalletKnsMediaDescriptor,
        authorization: WalletKnsMediaAuthorization,
        descriptorSignatureHex: String,
        providerIdempotencyId: String,
    ): ByteArray = listOf(
        "{\"authorization\":{",
        "\"authorization_id\":${jsonString(authorization.authorizationId)},",
        "\"authorized_at_millis\":${authorization.authorizedAtMillis},",
        "\"descriptor_sha256\":${jsonString(authorization.descriptorSha256)},",
        "\"expires_at_millis\":${authorization.expiresAtMillis}},",
        "\"descriptor\":${descriptor.canonicalJson()},",
        "\"descriptor_signature_hex\":${jsonString(descriptorSignatureHex)},",
        "\"provider_idempotency_id\":${jsonString(providerIdempotencyId)},",
        "\"version\":1}"
    ).joinToString(separator = "").toByteArray(Charsets.UTF_8)

    /**
     * Uses the same method as challengeRequest, with every value a string passed through
     * jsonString and keys in alphabetical order from authorization_id to version.
     */
    fun uploadMetadata(
        authorizationId: String,
        challengeId: String,
        descriptorSha256: String,
        descriptorSignatureHex: String,
        providerIdempotencyId: String,
        providerKeyId: String,
        providerNonce: String,
        requestId: String,
    ): ByteArray = listOf(
        "{\"authorization_id\":${jsonString(authorizationId)},",
        "\"challenge_id\":${jsonString(challengeId)},",
        "\"descriptor_sha256\":${jsonString(descriptorSha256)},",
        "\"descriptor_signature_hex\":${jsonString(descriptorSignatureHex)},",
        "\"provider_idempotency_id\":${jsonString(providerIdempotencyId)},",
        "\"provider_key_id\":${jsonString(providerKeyId)},",
        "\"provider_nonce\":${jsonString(providerNonce)},",
        "\"request_id\":${jsonString(requestId)},",
        "\"version\":1}"
    ).joinToString(separator = "").toByteArray(Charsets.UTF_8)

    /**
     * Builds the smallest request body: three strings passed through jsonString plus version 1, in
     * alphabetical key order.
     */
    fun statusRequest(
        authorizationId: String,
        descriptorSha256: String,
        providerIdempotencyId: String,
    ): ByteArray = listOf(
        "{\"authorization_id\":${jsonString(authorizationId)},",
        "\"descriptor_sha256\":${jsonString(descriptorSha256)},",
        "\"provider_idempotency_id\":${jsonString(providerIdempotencyId)},",
        "\"version\":1}"
    ).joinToString(separator = "").toByteArray(Charsets.UTF_8)

    /**
     * The challenge is built field by field from the parsed object and then checked against its
     * own wireJson. A body with an extra field, reordered keys or added whitespace is therefore
     * rejected even when every field reads correctly.
     */
    fun challenge(body: ByteArray): WalletKnsImageProviderChallenge {
        val json = parseObject(body)
        val challenge = WalletKnsImageProviderChallenge(
            audience = json.strictString("audience"),
            authorizationExpiresAtMillis = json.strictProviderLong("authorization_expires_at_millis"),
            authorizationId = json.strictString("authorization_id"),
            challengeId = json.strictString("challenge_id"),
            descriptorSha256 = json.strictString("descriptor_sha256"),
            expiresAtMillis = json.strictProviderLong("expires_at_millis"),
            issuedAtMillis = json.strictProviderLong("issued_at_millis"),
            mediaSha256 = json.strictString("media_sha256"),
            providerIdempotencyId = json.strictString("provider_idempotency_id"),
            providerKeyId = json.strictString("provider_key_id"),
            providerNonce = json.strictString("provider_nonce"),
            providerOrigin = json.strictString("provider_origin"),
            requestId = json.strictString("request_id"),
            version = json.strictVersion(),
            signatureHex = json.strictString("signature_hex"),
        )
        body.requireExact(challenge.wireJson())
        return challenge
    }

    /**
     * The receipt is parsed first and its wireJson is then compared with the raw body, in the same
     * way as challenge.
     */
    fun receipt(body: ByteArray): WalletKnsImageProviderReceipt = parseReceipt(parseObject(body))
        .also { body.requireExact(it.wireJson()) }

    /**
     * A pending response has no payload, so the body must equal the fixed bytes of PendingBytes.
     */
    fun requirePending(body: ByteArray) {
        if (!body.contentEquals(PendingBytes)) clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
    }

    /**
     * The result field selects the branch. After that, each branch compares the whole body with
     * the canonical envelope for that result.
     */
    fun status(body: ByteArray): WalletKnsImageProviderWireStatusResult {
        val json = parseObject(body)
        val result = json.strictString("result")
        json.strictVersion()
        return when (result) {
            "pending" -> WalletKnsImageProviderWireStatusResult.Pending
                .also { requirePending(body) }
            "not_accepted" -> {
                val proof = parseNotAccepted(json.strictObject("proof"))
                // The proof's own wireJson is placed inside the envelope, so the expected keys are
                // proof, result and version, in that order.
                body.requireExact(
                    "{\"proof\":${proof.wireJson()},\"result\":\"not_accepted\",\"version\":1}",
                )
                WalletKnsImageProviderWireStatusResult.NotAccepted(proof)
            }
            "accepted" -> {
                val receipt = parseReceipt(json.strictObject("receipt"))
                body.requireExact(
                    "{\"receipt\":${receipt.wireJson()},\"result\":\"accepted\",\"version\":1}",
                )
                WalletKnsImageProviderWireStatusResult.Receipt(receipt)
            }
            else -> clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
        }
    }

    /**
     * kind and network are turned into enums by matching the field against each entry's wire
     * value. A value that matches no entry raises InvalidResponse.
     */
    private fun parseReceipt(value: JSONObject): WalletKnsImageProviderReceipt = WalletKnsImageProviderReceipt(
        acceptedAtMillis = value.strictProviderLong("accepted_at_millis"),
        assetId = value.strictString("asset_id"),
        audience = value.strictString("audience"),
        authorizationExpiresAtMillis = value.strictProviderLong("authorization_expires_at_millis"),
        authorizationId = value.strictString("authorization_id"),
        challengeId = value.strictString("challenge_id"),
        descriptorSha256 = value.strictString("descriptor_sha256"),
        imageUrl = value.strictString("image_url"),
        kind = WalletKnsMediaKind.entries.firstOrNull {
            it.wireValue == value.strictString("kind")
        } ?: clientFail(WalletKnsImageProviderClientFailure.InvalidResponse),
        mediaSha256 = value.strictString("media_sha256"),
        network = CoreNetwork.entries.firstOrNull {
            it.wireName == value.strictString("network")
        } ?: clientFail(WalletKnsImageProviderClientFailure.InvalidResponse),
        nonce = value.strictString("nonce"),
        ownerAddress = value.strictString("owner_address"),
        providerIdempotencyId = value.strictString("provider_idempotency_id"),
        providerKeyId = value.strictString("provider_key_id"),
        providerOrigin = value.strictString("provider_origin"),
        receiptId = value.strictString("receipt_id"),
        requestId = value.strictString("request_id"),
        version = value.strictVersion(),
        signatureHex = value.strictString("signature_hex"),
    )

    /**
     * The proof's result field is kept as a raw string here; only the enclosing status envelope
     * fixes its own result to not_accepted.
     */
    private fun parseNotAccepted(value: JSONObject): WalletKnsImageProviderNotAcceptedProof =
        WalletKnsImageProviderNotAcceptedProof(
            audience = value.strictString("audience"),
            authorizationId = value.strictString("authorization_id"),
            checkedAtMillis = value.strictProviderLong("checked_at_millis"),
            descriptorSha256 = value.strictString("descriptor_sha256"),
            providerIdempotencyId = value.strictString("provider_idempotency_id"),
            providerKeyId = value.strictString("provider_key_id"),
            providerOrigin = value.strictString("provider_origin"),
            result = value.strictString("result"),
            version = value.strictVersion(),
            signatureHex = value.strictString("signature_hex"),
        )

    private fun parseObject(body: ByteArray): JSONObject {
        // An empty body or one over 32768 bytes is rejected before any decoding work is done.
        if (body.isEmpty() || body.size > 32768) {
            clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
        }
        val text = try {
            // With REPORT set, invalid UTF-8 throws here instead of being replaced with a
            // substitute character, and the catch turns that into InvalidResponse.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body))
                .toString()
        } catch (e: Exception) {
            clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
        }
        return try {
            // Text that is not a JSON object, such as an array or a bare value, fails here.
            JSONObject(text)
        } catch (e: Exception) {
            clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
        }
    }

    // The response must be byte-for-byte identical to its canonical encoding.
    private fun ByteArray.requireExact(canonical: String) {
        // For example, {"a": 1} does not equal {"a":1}: the two differ by one space, so the body
        // is rejected even though both parse to the same object.
        if (!contentEquals(canonical.toByteArray(Charsets.UTF_8))) {
            clientFail(WalletKnsImageProviderClientFailure.InvalidResponse)
        }
    }

    private val PendingBytes = "{\"result\":\"pending\",\"version\":1}".toByteArray(Charsets.UTF_8)

    override fun toString(): String = "WalletKnsImageProviderWireCodec([redacted])"
}
