/*
 * Validates and serializes the two bootstrap payloads of a direct invite. The first is a contact
 * bootstrap that carries a claimant's identity and a signed create request. The second is an owner
 * handoff envelope that carries a ciphertext, a signed claim and a receipt. Each decoder parses
 * size-capped canonical JSON and requires an exact key set, protocol_version 1 and a fixed type
 * string, then verifies the nested signed request through DirectInviteCodec. The audit variants
 * also report which binding broke as a BIND_ identifier, and the public decoders keep only the
 * value. Encoders return bytes only when those bytes decode back with the same verifier.
 */
package com.alnemex.android.protocol

import com.alnemex.android.core.NativeKasiaEncryptedMessage
import org.json.JSONObject
import java.util.Base64
import java.util.Locale

object DirectInviteBootstrapCodec {

    /**
     * Returns null for hex that is empty, odd-length, uppercase or non-hex, for a hex decode that
     * throws, and for more than 8192 raw bytes, which are the same limits
     * decodeBootstrapCiphertext enforces on the way back.
     */
    fun encodeBootstrapCiphertext(encrypted: NativeKasiaEncryptedMessage): String? {
        val hex = encrypted.encryptedHex
        if (hex.isEmpty() || hex != hex.lowercase(Locale.ROOT) || hex.length % 2 != 0 || !canonicalLowercaseHexCharacters.matches(hex)) {
            return null
        }
        val raw = runCatching { Hex.decode(hex) }.getOrNull()
            ?.takeIf { it.isNotEmpty() && it.size <= 8192 }
            ?: return null
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        // 8192 bytes encode to at most ceil(8192*4/3) = 10923 unpadded characters, which is also
        // the input cap in decodeBootstrapCiphertext.
        return encoded.takeIf { it.length <= 10923 }
    }

    /**
     * Returns the canonical JSON only if decodeContactBootstrap accepts it with the same verifier,
     * so any non-null result has passed the full signature and binding checks; a serialization
     * exception also yields null.
     */
    fun encodeContactBootstrap(
        value: DirectInviteContactBootstrapV1,
        verifier: DirectInviteRawUtf8Verifier,
    ): ByteArray? {
        return runCatching {
            val body = value.canonicalJson().toByteArray(Charsets.UTF_8)
            if (decodeContactBootstrap(body, verifier) != null) body else null
        }.getOrNull()
    }

    fun decodeContactBootstrap(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteContactBootstrapV1? =
        decodeContactBootstrapAudit(body, verifier).value

    /**
     * Structural failures such as bad or oversized JSON, a wrong key set, version or type, or a
     * missing string return a null value with no failure id; only binding failures carry an id.
     */
    internal fun decodeContactBootstrapAudit(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteBootstrapDecodeAudit<DirectInviteContactBootstrapV1?> {
        val root = DirectInviteJson.parseCanonicalObject(
            body,
            8192,
        ) ?: return DirectInviteBootstrapDecodeAudit(null)
        if (!root.hasBootstrapExactly(contactBootstrapFields) ||
            root.bootstrapStrictInt("protocol_version") != 1 ||
            root.bootstrapStrictString("type") != "direct_invite_contact_bootstrap_v1"
        ) {
            return DirectInviteBootstrapDecodeAudit(null)
        }
        val claimantAddress = root.bootstrapStrictString("claimant_address")
            ?: return DirectInviteBootstrapDecodeAudit(null)
        // A display name that validClaimantDisplayName rejects counts as a structural failure, so
        // no failure id is returned.
        val claimantDisplayName = root.bootstrapStrictString("claimant_display_name")
            ?.takeIf(::validClaimantDisplayName)
            ?: return DirectInviteBootstrapDecodeAudit(null)
        val claimantPublicKey = root.bootstrapStrictString("claimant_public_key")
            ?: return DirectInviteBootstrapDecodeAudit(null)
        if (!bootstrapAddressBindsPublicKey(claimantAddress, claimantPublicKey)) {
            return DirectInviteBootstrapDecodeAudit(null, "BIND_CLAIMANT_ADDRESS_KEY")
        }
        val signedCreate = root.bootstrapStrictObject("signed_create")
            ?: return DirectInviteBootstrapDecodeAudit(null)
        // signed_create is re-serialized canonically, so the create request is verified against
        // those bytes rather than against a slice of the original body.
        val signedBody = runCatching {
            DirectInviteJson.canonicalObject(signedCreate).toByteArray(Charsets.UTF_8)
        }.getOrNull() ?: return DirectInviteBootstrapDecodeAudit(null)
        val create = DirectInviteCodec.parseAndVerifyCreateRequest(signedBody, verifier)
            ?: return DirectInviteBootstrapDecodeAudit(null, classifySignedCreateFailure(signedCreate))
        return DirectInviteBootstrapDecodeAudit(
            DirectInviteContactBootstrapV1(
                claimantAddress,
                claimantDisplayName,
                claimantPublicKey,
                signedCreate = create,
            )
        )
    }

    fun encodeOwnerHandoffEnvelope(
        value: DirectInviteOwnerHandoffEnvelopeV1,
        verifier: DirectInviteRawUtf8Verifier,
    ): ByteArray? {
        return runCatching {
            val body = value.canonicalJson().toByteArray(Charsets.UTF_8)
            if (decodeOwnerHandoffEnvelope(body, verifier) != null) body else null
        }.getOrNull()
    }

    fun decodeOwnerHandoffEnvelope(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteOwnerHandoffEnvelopeV1? =
        decodeOwnerHandoffEnvelopeAudit(body, verifier).value

    internal fun decodeOwnerHandoffEnvelopeAudit(
        body: ByteArray,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteBootstrapDecodeAudit<DirectInviteOwnerHandoffEnvelopeV1?> {
        // The 32768-byte cap leaves room for a ciphertext string of up to 10923 characters, which
        // alone exceeds 8192, plus the signed claim and the receipt.
        val root = DirectInviteJson.parseCanonicalObject(
            body,
            32768,
        ) ?: return DirectInviteBootstrapDecodeAudit(null)
        if (!root.hasBootstrapExactly(ownerHandoffEnvelopeFields) ||
            root.bootstrapStrictInt("protocol_version") != 1 ||
            root.bootstrapStrictString("type") != "direct_invite_owner_handoff_v1"
        ) {
            return DirectInviteBootstrapDecodeAudit(null)
        }
        // A missing handoff object reaches parseOwnerHandoffAudit as null; its failure id passes
        // through unchanged, and the value is wrapped only when present.
        val audit = parseOwnerHandoffAudit(root.bootstrapStrictObject("handoff"), verifier)
        return DirectInviteBootstrapDecodeAudit(
            audit.value?.let(::DirectInviteOwnerHandoffEnvelopeV1),
            audit.failureBindingId,
        )
    }

    /**
     * Each part is first checked on its own: ciphertext format failures map to
     * BIND_CIPHERTEXT_HASH, a missing or unverifiable signed_claim maps to
     * BIND_CLAIMANT_ADDRESS_KEY, and receipt failures map to BIND_ONLINE_RECEIPT. Only after that
     * are the cross-part hashes compared, so the first failing step decides the reported id.
     */
    private fun parseOwnerHandoffAudit(
        json: JSONObject?,
        verifier: DirectInviteRawUtf8Verifier,
    ): DirectInviteBootstrapDecodeAudit<DirectInviteOwnerHandoffV1?> {
        if (json == null) return DirectInviteBootstrapDecodeAudit(null)
        if (!json.hasBootstrapExactly(ownerHandoffFields)) return DirectInviteBootstrapDecodeAudit(null)
        val ciphertextBase64url = json
            .bootstrapStrictString("bootstrap_ciphertext_base64url")
            ?: return DirectInviteBootstrapDecodeAudit(null, "BIND_CIPHERTEXT_HASH")
        val ciphertext = decodeBootstrapCiphertext(ciphertextBase64url)
            ?: return DirectInviteBootstrapDecodeAudit(null, "BIND_CIPHERTEXT_HASH")
        val claim = json.bootstrapStrictObject("signed_claim")
            ?: return DirectInviteBootstrapDecodeAudit(null, "BIND_CLAIMANT_ADDRESS_KEY")
        val claimBody = runCatching { DirectInviteJson.canonicalObject(claim).toByteArray(Charsets.UTF_8) }
            .getOrNull()
            ?: return DirectInviteBootstrapDecodeAudit(null, "BIND_CLAIMANT_ADDRESS_KEY")
        val parsedClaim = DirectInviteCodec.parseAndVerifyClaimRequest(claimBody, verifier)
            ?: return DirectInviteBootstrapDecodeAudit(null, "BIND_CLAIMANT_ADDRESS_KEY")
        val receipt = json.bootstrapStrictObject("receipt")
            ?: return DirectInviteBootstrapDecodeAudit(null, "BIND_ONLINE_RECEIPT")
        val decodedReceipt = decodeReceipt(receipt)
            ?: return DirectInviteBootstrapDecodeAudit(null, "BIND_ONLINE_RECEIPT")
        // The claim commits to the decoded ciphertext bytes, not to the base64url text, so the
        // sha256Hex of those bytes must equal bootstrapCiphertextHash.
        if (DirectInviteCodec.sha256Hex(ciphertext) != parsedClaim.bootstrapCiphertextHash) {
            return DirectInviteBootstrapDecodeAudit(null, "BIND_CIPHERTEXT_HASH")
        }
        // claimBody is the canonical re-serialization of signed_claim, so the receipt's claimHash
        // must match the hash of that canonical form.
        if (DirectInviteCodec.sha256Hex(claimBody) != decodedReceipt.claimHash) {
            return DirectInviteBootstrapDecodeAudit(null, "BIND_RECEIPT_CLAIM")
        }
        return DirectInviteBootstrapDecodeAudit(
            DirectInviteOwnerHandoffV1(ciphertextBase64url, decodedReceipt, parsedClaim)
        )
    }

    // Works out which binding broke when a signed create request failed verification.
    private fun classifySignedCreateFailure(value: JSONObject): String {
        // Returns at the first binding that fails, checked in this order: owner address against
        // key, then capability_json against capability_hash (non-empty, at most 8192 UTF-8 bytes,
        // hash match), then the capability's fields.
        val ownerAddress = value.bootstrapStrictString("owner_address")
            ?: return "BIND_OWNER_ADDRESS_KEY"
        val ownerPublicKey = value.bootstrapStrictString("owner_public_key")
            ?: return "BIND_OWNER_ADDRESS_KEY"
        if (!bootstrapAddressBindsPublicKey(ownerAddress, ownerPublicKey)) {
            return "BIND_OWNER_ADDRESS_KEY"
        }
        val capabilityHash = value.bootstrapStrictString("capability_hash")
            ?: return "BIND_CAPABILITY_HASH"
        val capabilityJson = value.bootstrapStrictString("capability_json")
            ?: return "BIND_CAPABILITY_HASH"
        val capabilityBytes = capabilityJson.toByteArray(Charsets.UTF_8)
        if (capabilityBytes.isEmpty() ||
            capabilityBytes.size > 8192 ||
            DirectInviteCodec.sha256Hex(capabilityBytes) != capabilityHash
        ) {
            return "BIND_CAPABILITY_HASH"
        }
        val capabilityObject = DirectInviteJson.parseCanonicalObject(
            capabilityBytes,
            8192,
        ) ?: return "BIND_CAPABILITY_HASH"
        // The capability counts as consistent when it has exactly the expected keys and the fixed
        // consent, version and purpose, and when its invite id, owner address, owner key and both
        // timestamps equal those of the create request; owner_display_name must be present but is
        // not compared.
        val capabilitySemanticOnly = capabilityObject.hasBootstrapExactly(capabilityFields) &&
            capabilityObject.bootstrapStrictString("consent") == "mutual_contact_after_claim_receipt" &&
            capabilityObject.bootstrapStrictInt("protocol_version") == 1 &&
            capabilityObject.bootstrapStrictString("purpose") == "direct_invite_v1" &&
            capabilityObject.bootstrapStrictString("invite_id") == value.bootstrapStrictString("invite_id") &&
            capabilityObject.bootstrapStrictString("owner_address") == ownerAddress &&
            capabilityObject.bootstrapStrictString("owner_public_key") == ownerPublicKey &&
            capabilityObject.bootstrapStrictLong("created_at_millis") ==
                value.bootstrapStrictLong("created_at_millis") &&
            capabilityObject.bootstrapStrictLong("expires_at_millis") ==
                value.bootstrapStrictLong("expires_at_millis") &&
            bootstrapAddressBindsPublicKey(ownerAddress, ownerPublicKey)
        // When every binding checked here holds, the verification failure is attributed to the
        // signature.
        return if (capabilitySemanticOnly) "BIND_CREATE_SIGNATURE" else "BIND_CAPABILITY_HASH"
    }

    // Wraps the receipt in a claimed response so the regular response decoder validates it.
    private fun decodeReceipt(value: JSONObject): DirectInviteClaimReceiptV1? {
        // An exception while building or canonicalizing the wrapper yields null, as does a
        // response that decodeClaimResponse rejects.
        val claimResponse = runCatching {
            JSONObject()
                .put("ok", true)
                .put("protocol_version", 1)
                .put("receipt", value)
                .put("status", DirectInviteClaimResponseV1.Status.Claimed.wireValue)
                .put("type", "direct_invite_v1")
                .let(DirectInviteJson::canonicalObject)
                .toByteArray(Charsets.UTF_8)
        }.getOrNull() ?: return null
        return DirectInviteCodec.decodeClaimResponse(claimResponse)?.receipt
    }

    /**
     * Accepts only canonical unpadded base64url of 1 to 8192 bytes, and re-encodes the decoded
     * bytes to require an exact match. Strings with stray low bits fail either in the decoder or
     * in that comparison, for example "AB" against its canonical form "AA".
     */
    fun decodeBootstrapCiphertext(value: String): ByteArray? {
        if (
            value.isEmpty() ||
            value.length > 10923 ||
            value.contains('=') ||
            !canonicalBase64UrlCharacters.matches(value)
        ) {
            return null
        }
        val decoded = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
            ?: return null
        if (
            decoded.isEmpty() ||
            decoded.size > 8192 ||
            Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != value
        ) {
            return null
        }
        return decoded
    }

    /**
     * Each set lists the keys an object must carry when checked with hasBootstrapExactly.
     */
    private val contactBootstrapFields = setOf(
        "claimant_address",
        "claimant_display_name",
        "claimant_public_key",
        "protocol_version",
        "signed_create",
        "type",
    )
    private val ownerHandoffEnvelopeFields = setOf("handoff", "protocol_version", "type")
    private val ownerHandoffFields = setOf(
        "bootstrap_ciphertext_base64url",
        "receipt",
        "signed_claim",
    )
    private val capabilityFields = setOf(
        "consent",
        "created_at_millis",
        "expires_at_millis",
        "invite_id",
        "owner_address",
        "owner_display_name",
        "owner_public_key",
        "protocol_version",
        "purpose",
    )
    private val canonicalLowercaseHexCharacters = Regex("^[0-9a-f]+$")
    private val canonicalBase64UrlCharacters = Regex("^[A-Za-z0-9_-]+$")
}
