/*
 * Builds, signs and size-checks outgoing direct-invite requests, and parses, checks and verifies
 * incoming requests and server responses, returning null on any rejection. Outgoing paths build a
 * request with an empty signature, validate it, sign its preimage through the injected signer,
 * copy the signature in, and encode canonical JSON capped at 16384 bytes. Incoming paths parse
 * canonical JSON under a byte cap (16384 for requests, 32768 for responses), check the field set,
 * read each field with strict typed getters, and validate. Signed requests are then verified
 * against the key carried in the request. Responses that embed a signed create re-serialize it and
 * send it through that same request path.
 */
package com.alnemex.android.protocol

import java.security.MessageDigest
import org.json.JSONObject

object DirectInviteCodec {
    /**
     * Wrapped in runCatching, so an exception from validation, encoding, hashing or the signer
     * yields null; the early returns inside the inline lambda leave prepareCreate directly. Unlike
     * the other prepare methods, it carries the policy seam into its result and hashes the
     * capability's canonical JSON into capabilityHash.
     */
    fun prepareCreate(
        capability: DirectInviteCapabilityV1,
        createRequestId: String,
        policySeam: DirectInviteVerifiedPolicySeam,
        signer: DirectInviteRawUtf8Signer
    ): PreparedDirectInviteCreateRequest? = runCatching {
        if (!DirectInviteValidation.validCapability(capability) || !DirectInviteValidation.isOpaqueId(createRequestId)) return null
        // The capability lifetime must match the verified policy TTL exactly.
        val ttl = runCatching { Math.subtractExact(capability.expiresAtMillis, capability.createdAtMillis) }.getOrNull()
        if (ttl != policySeam.directInviteTtlMillis) return null
        // The same canonical string is both embedded and hashed, so capabilityHash is the SHA-256
        // of exactly the bytes carried in capabilityJson.
        val capabilityJson = capability.canonicalJson()
        // Built with an empty signature so the preimage can be taken before any signature exists;
        // the copy below then changes only the signature field.
        val unsigned = DirectInviteCreateRequestV1(
            inviteId = capability.inviteId,
            ownerAddress = capability.ownerAddress,
            ownerPublicKey = capability.ownerPublicKey,
            createRequestId = createRequestId,
            capabilityHash = sha256Hex(capabilityJson.toByteArray(Charsets.UTF_8)),
            capabilityJson = capabilityJson,
            createdAtMillis = capability.createdAtMillis,
            expiresAtMillis = capability.expiresAtMillis,
            signature = "",
        )
        // A null from the signer, or a value failing the signature format check, aborts the whole
        // preparation.
        val signature = signer.sign(unsigned.signaturePreimage())
            ?.takeIf { DirectInviteValidation.isSignature(it) }
            ?: return null
        val request = unsigned.copy(signature = signature)
        val json = request.canonicalJson()
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Uses the same 16384-byte cap that parseAndVerifyCreateRequest applies when reading a
        // body, so an oversized request is refused before it is sent.
        if (bytes.isEmpty() || bytes.size > 16384) return null
        PreparedDirectInviteCreateRequest(request, bytes, policySeam)
    }.getOrNull()

    /**
     * Not wrapped in runCatching like prepareCreate, so an exception thrown by the signer or by
     * encoding propagates to the caller instead of becoming null.
     */
    fun prepareRevoke(
        createdAtMillis: Long,
        inviteId: String,
        ownerAddress: String,
        ownerPublicKey: String,
        revokeRequestId: String,
        slug: String,
        signer: DirectInviteRawUtf8Signer
    ): PreparedDirectInviteRevokeRequest? {
        val unsigned = DirectInviteRevokeRequestV1(
            inviteId = inviteId,
            ownerAddress = ownerAddress,
            ownerPublicKey = ownerPublicKey,
            revokeRequestId = revokeRequestId,
            createdAtMillis = createdAtMillis,
            slug = slug,
            signature = "",
        )
        // Validation runs before signing, so the signer is only ever asked to sign a request that
        // passed validUnsignedRevoke.
        if (!DirectInviteValidation.validUnsignedRevoke(unsigned)) return null
        val signature = signer.sign(unsigned.signaturePreimage())?.takeIf(DirectInviteValidation::isSignature) ?: return null
        val request = unsigned.copy(signature = signature)
        return prepared(request, request.canonicalJson(), ::PreparedDirectInviteRevokeRequest)
    }

    fun prepareClaim(
        bootstrapCiphertext: ByteArray,
        claimId: String,
        claimantAddress: String,
        claimantPublicKey: String,
        createdAtMillis: Long,
        inviteId: String,
        slug: String,
        signer: DirectInviteRawUtf8Signer
    ): PreparedDirectInviteClaimRequest? {
        // The ciphertext must be 1 to 8192 bytes. Only its SHA-256 hex digest enters the request,
        // so the bytes themselves are not part of the prepared body.
        if (bootstrapCiphertext.isEmpty() ||
            bootstrapCiphertext.size > 8192
        ) return null
        val unsigned = DirectInviteClaimRequestV1(
            inviteId = inviteId,
            claimantAddress = claimantAddress,
            claimantPublicKey = claimantPublicKey,
            claimId = claimId,
            bootstrapCiphertextHash = sha256Hex(bootstrapCiphertext),
            createdAtMillis = createdAtMillis,
            slug = slug,
            signature = "",
        )
        if (!DirectInviteValidation.validUnsignedClaim(unsigned)) return null
        val signature = signer.sign(unsigned.signaturePreimage())?.takeIf(DirectInviteValidation::isSignature) ?: return null
        val request = unsigned.copy(signature = signature)
        return prepared(request, request.canonicalJson(), ::PreparedDirectInviteClaimRequest)
    }

    /**
     * Nothing is signed here: the receipt is wrapped with the slug as given, then only validated
     * and size-capped.
     */
    fun prepareReceiptVerify(
        slug: String,
        receipt: DirectInviteClaimReceiptV1
    ): PreparedDirectInviteReceiptVerifyRequest? {
        val request = DirectInviteReceiptVerifyRequestV1(receipt = receipt, slug = slug)
        if (!DirectInviteValidation.validReceiptVerify(request)) return null
        return prepared(request, request.canonicalJson(), ::PreparedDirectInviteReceiptVerifyRequest)
    }

    /**
     * Steps run in order: parse under the 16384-byte cap, map fields, validate, then verify the
     * signature. The key comes from ownerPublicKey in the request itself, so this binds the
     * signature to that key; which key is acceptable is left to the caller.
     */
    fun parseAndVerifyCreateRequest(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteCreateRequestV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 16384) ?: return null
        val request = parseCreate(object_) ?: return null
        if (!DirectInviteValidation.validCreate(request)) return null
        if (!verifier.verify(request.ownerPublicKey, request.signaturePreimage(), request.signature)) return null
        return request
    }

    fun parseAndVerifyRevokeRequest(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteRevokeRequestV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 16384) ?: return null
        val request = parseRevoke(object_) ?: return null
        if (!DirectInviteValidation.validRevoke(request)) return null
        if (!verifier.verify(request.ownerPublicKey, request.signaturePreimage(), request.signature)) return null
        return request
    }

    fun parseAndVerifyClaimRequest(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteClaimRequestV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 16384) ?: return null
        val request = parseClaim(object_) ?: return null
        if (!DirectInviteValidation.validClaim(request)) return null
        // Claims are checked against the claimant's own key rather than an owner key.
        if (!verifier.verify(request.claimantPublicKey, request.signaturePreimage(), request.signature)) return null
        return request
    }

    /**
     * Accepts only an active direct_invite_v1 success envelope with a canonical slug and an
     * embedded signed create that passes full request verification.
     */
    fun decodeInspectResponse(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteInspectResponseV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 32768) ?: return null
        if (!hasExactly(object_, inspectResponseFields)) return null
        if (!successEnvelope(object_, "direct_invite_v1", "active")) return null
        val slug = strictString(object_, "slug")?.takeIf(DirectInviteValidation::isSlug) ?: return null
        // If strictObject yields null, the nested helper returns null and the whole decode fails.
        val nested = parseAndVerifyNestedCreate(strictObject(object_, "signed_create"), verifier) ?: return null
        return DirectInviteInspectResponseV1(nested, slug)
    }

    fun decodeCreateResponse(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteCreateResponseV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 32768) ?: return null
        if (!hasExactly(object_, createResponseFields)) return null
        if (!successEnvelope(object_, "direct_invite_v1", "active")) return null
        val slug = strictString(object_, "slug")?.takeIf(DirectInviteValidation::isSlug) ?: return null
        // The returned URL must be exactly the canonical invite link for this slug.
        val url = strictString(object_, "url")?.takeIf { it == "https://invite.example/d/v1/$slug" } ?: return null
        val create = parseAndVerifyNestedCreate(strictObject(object_, "signed_create"), verifier) ?: return null
        return DirectInviteCreateResponseV1(create, slug, url)
    }

    /**
     * Revoke responses carry no signed payload, so only the envelope, the slug and a positive
     * revocation time are checked.
     */
    fun decodeRevokeResponse(body: ByteArray): DirectInviteRevokeResponseV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 32768) ?: return null
        if (!hasExactly(object_, revokeResponseFields)) return null
        if (!successEnvelope(object_, "direct_invite_v1", "revoked")) return null
        val slug = strictString(object_, "slug")?.takeIf(DirectInviteValidation::isSlug) ?: return null
        val revokedAt = strictPositiveLong(object_, "revoked_at_millis") ?: return null
        return DirectInviteRevokeResponseV1(revokedAt, slug)
    }

    fun decodeClaimResponse(body: ByteArray): DirectInviteClaimResponseV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 32768) ?: return null
        if (!hasExactly(object_, claimResponseFields)) return null
        // The envelope is checked field by field here instead of through successEnvelope, because
        // two status values are accepted rather than one.
        if (strictBoolean(object_, "ok") != true) return null
        if (strictInt(object_, "protocol_version") != 1) return null
        if (strictString(object_, "type") != "direct_invite_v1") return null
        val status = when (strictString(object_, "status")) {
            DirectInviteClaimResponseV1.Status.Claimed.wireValue -> DirectInviteClaimResponseV1.Status.Claimed
            DirectInviteClaimResponseV1.Status.AlreadyClaimedByYou.wireValue -> DirectInviteClaimResponseV1.Status.AlreadyClaimedByYou
            else -> return null
        }
        // parseReceipt checks the receipt's field set and types; validReceipt then checks its
        // contents.
        val receipt = parseReceipt(strictObject(object_, "receipt")) ?: return null
        if (!DirectInviteValidation.validReceipt(receipt)) return null
        return DirectInviteClaimResponseV1(receipt, status)
    }

    fun decodeReceiptVerifyResponse(body: ByteArray): DirectInviteReceiptVerifyResponseV1? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 32768) ?: return null
        if (!hasExactly(object_, receiptVerifyResponseFields)) return null
        if (!successEnvelope(object_, "direct_invite_receipt_v1", "valid")) return null
        // Returns a singleton with no data, so a non-null result only means the server reported
        // the receipt as valid.
        return DirectInviteReceiptVerifyResponseV1
    }

    /**
     * Returns null unless the body is a well-formed error for a known code whose expected HTTP
     * status and retryable flag both match what was received. For example, a known code whose
     * httpStatus is 404 arriving with status 500 yields null, so callers can treat mismatched
     * errors as unparseable.
     */
    fun decodeApiError(body: ByteArray, httpStatus: Int): DirectInviteApiError? {
        val object_ = DirectInviteJson.parseCanonicalObject(body, 32768) ?: return null
        if (!hasExactly(object_, errorResponseFields)) return null
        if (strictBoolean(object_, "ok") != false) return null
        val error = DirectInviteErrorCode.fromWire(strictString(object_, "error") ?: return null) ?: return null
        // The message must be non-blank, at most 256 UTF-16 chars, and free of ISO control
        // characters such as newlines.
        val message = strictString(object_, "message")
            ?.takeIf { it.isNotBlank() && it.length <= 256 && !it.any(Char::isISOControl) }
            ?: return null
        if (error.httpStatus != httpStatus) return null
        if (strictBoolean(object_, "retryable") != error.retryable) return null
        return DirectInviteApiError(error, message)
    }

    /**
     * Lowercase hex with two digits per byte, so a SHA-256 result is always 64 characters; format
     * renders a negative byte as its unsigned value, for example -1 as ff and 10 as 0a.
     */
    fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * Null unless both inputs are canonical. Otherwise it hashes a fixed version tag, the slug and
     * the address joined by newlines, so the same address gives different hashes under different
     * slugs.
     */
    fun claimantAddressHash(slug: String, canonicalAddress: String): String? =
        if (DirectInviteValidation.isSlug(slug) && DirectInviteValidation.isCanonicalAddress(canonicalAddress)) {
            sha256Hex(
                "ALNEMEX_CONTACT_GROWTH_CLAIMANT_ADDRESS_HASH_V1\n$slug\n$canonicalAddress"
                    .toByteArray(Charsets.UTF_8),
            )
        } else {
            null
        }

    /**
     * Uses a different tag from claimantAddressHash, so an address and a key with identical
     * strings still hash different preimages.
     */
    fun claimantPublicKeyHash(slug: String, canonicalPublicKey: String): String? =
        if (DirectInviteValidation.isSlug(slug) && DirectInviteValidation.isPublicKey(canonicalPublicKey)) {
            sha256Hex(
                "ALNEMEX_CONTACT_GROWTH_CLAIMANT_PUBLIC_KEY_HASH_V1\n$slug\n$canonicalPublicKey"
                    .toByteArray(Charsets.UTF_8),
            )
        } else {
            null
        }

    fun capabilityFromVerifiedCreate(request: DirectInviteCreateRequestV1): DirectInviteCapabilityV1? =
        DirectInviteValidation.validatedCapability(request)

    fun isCanonicalSlug(value: String): Boolean = DirectInviteValidation.isSlug(value)

    /**
     * Re-serializes the embedded object to canonical JSON and reuses the top-level create path.
     * The nested create therefore faces the same 16384-byte cap, field check, validation and
     * signature verification.
     */
    private fun parseAndVerifyNestedCreate(
        object_: JSONObject?,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteCreateRequestV1? =
        object_?.let { parseAndVerifyCreateRequest(DirectInviteJson.canonicalObject(it).toByteArray(Charsets.UTF_8), verifier) }

    /**
     * The field set is checked before any field is read. Each `?: return null` in the argument
     * list aborts the whole parse on the first missing or wrongly typed field. operation and
     * protocolVersion are read from the wire here, whereas the prepare paths leave them to the
     * constructor.
     */
    private fun parseCreate(object_: JSONObject): DirectInviteCreateRequestV1? {
        if (!hasExactly(object_, createRequestFields)) return null
        return DirectInviteCreateRequestV1(
            inviteId = strictString(object_, "invite_id") ?: return null,
            ownerAddress = strictString(object_, "owner_address") ?: return null,
            ownerPublicKey = strictString(object_, "owner_public_key") ?: return null,
            createRequestId = strictString(object_, "create_request_id") ?: return null,
            capabilityHash = strictString(object_, "capability_hash") ?: return null,
            capabilityJson = strictString(object_, "capability_json") ?: return null,
            createdAtMillis = strictPositiveLong(object_, "created_at_millis") ?: return null,
            expiresAtMillis = strictPositiveLong(object_, "expires_at_millis") ?: return null,
            operation = strictString(object_, "operation") ?: return null,
            protocolVersion = strictInt(object_, "protocol_version") ?: return null,
            signature = strictString(object_, "signature") ?: return null,
        )
    }

    private fun parseRevoke(object_: JSONObject): DirectInviteRevokeRequestV1? {
        if (!hasExactly(object_, revokeRequestFields)) return null
        return DirectInviteRevokeRequestV1(
            inviteId = strictString(object_, "invite_id") ?: return null,
            ownerAddress = strictString(object_, "owner_address") ?: return null,
            ownerPublicKey = strictString(object_, "owner_public_key") ?: return null,
            revokeRequestId = strictString(object_, "revoke_request_id") ?: return null,
            createdAtMillis = strictPositiveLong(object_, "created_at_millis") ?: return null,
            operation = strictString(object_, "operation") ?: return null,
            protocolVersion = strictInt(object_, "protocol_version") ?: return null,
            slug = strictString(object_, "slug") ?: return null,
            signature = strictString(object_, "signature") ?: return null,
        )
    }

    private fun parseClaim(object_: JSONObject): DirectInviteClaimRequestV1? {
        if (!hasExactly(object_, claimRequestFields)) return null
        return DirectInviteClaimRequestV1(
            inviteId = strictString(object_, "invite_id") ?: return null,
            claimantAddress = strictString(object_, "claimant_address") ?: return null,
            claimantPublicKey = strictString(object_, "claimant_public_key") ?: return null,
            claimId = strictString(object_, "claim_id") ?: return null,
            bootstrapCiphertextHash = strictString(object_, "bootstrap_ciphertext_hash") ?: return null,
            createdAtMillis = strictPositiveLong(object_, "created_at_millis") ?: return null,
            operation = strictString(object_, "operation") ?: return null,
            protocolVersion = strictInt(object_, "protocol_version") ?: return null,
            slug = strictString(object_, "slug") ?: return null,
            signature = strictString(object_, "signature") ?: return null,
        )
    }

    /**
     * Takes a nullable object so that a missing or non-object receipt simply fails the decode.
     */
    private fun parseReceipt(object_: JSONObject?): DirectInviteClaimReceiptV1? {
        if (object_ == null || !hasExactly(object_, receiptFields)) return null
        return DirectInviteClaimReceiptV1(
            receiptId = strictString(object_, "receipt_id") ?: return null,
            algorithm = strictString(object_, "algorithm") ?: return null,
            claimHash = strictString(object_, "claim_hash") ?: return null,
            claimedAtMillis = strictPositiveLong(object_, "claimed_at_millis") ?: return null,
            signature = strictString(object_, "signature") ?: return null,
            keyId = strictString(object_, "key_id") ?: return null,
            status = strictString(object_, "status") ?: return null,
        )
    }

    /**
     * Shared tail of the revoke, claim and receipt-verify preparations. factory is the prepared
     * type's constructor, and null is returned when the canonical encoding is empty or exceeds
     * 16384 bytes.
     */
    private fun <T, P : PreparedDirectInviteRequest<T>> prepared(
        request: T,
        json: String,
        factory: (T, ByteArray) -> P
    ): P? {
        val bytes = json.toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || bytes.size > 16384) return null
        return factory(request, bytes)
    }

    /**
     * Field-name sets used for the exact-match check before parsing. Every request set includes
     * signature; create requests carry no slug, while revoke and claim requests do.
     */
    private val createRequestFields = setOf(
        "capability_hash", "capability_json", "create_request_id", "created_at_millis",
        "expires_at_millis", "invite_id", "operation", "owner_address", "owner_public_key",
        "protocol_version", "signature",
    )
    private val revokeRequestFields = setOf(
        "created_at_millis", "invite_id", "operation", "owner_address", "owner_public_key",
        "protocol_version", "revoke_request_id", "signature", "slug",
    )
    private val claimRequestFields = setOf(
        "bootstrap_ciphertext_hash", "claim_id", "claimant_address", "claimant_public_key",
        "created_at_millis", "invite_id", "operation", "protocol_version", "signature", "slug",
    )
    private val receiptFields = setOf(
        "algorithm", "claim_hash", "claimed_at_millis", "key_id", "receipt_id", "signature", "status",
    )
    private val inspectResponseFields = setOf(
        "ok", "protocol_version", "signed_create", "slug", "status", "type",
    )
    /**
     * Create responses are inspect responses plus the url field.
     */
    private val createResponseFields = inspectResponseFields + "url"
    private val revokeResponseFields = setOf(
        "ok", "protocol_version", "revoked_at_millis", "slug", "status", "type",
    )
    private val claimResponseFields = setOf("ok", "protocol_version", "receipt", "status", "type")
    private val receiptVerifyResponseFields = setOf("ok", "protocol_version", "status", "type")
    /**
     * Error bodies share only ok with the success envelopes and carry no protocol_version, type or
     * status.
     */
    private val errorResponseFields = setOf("error", "message", "ok", "retryable")
}
