/*
 * Validates the direct-invite protocol messages (create, revoke, claim, claim receipt and receipt
 * verification) by checking fixed operation strings, version 1, positive timestamps, exact
 * identifier encodings and that each party's Kaspa address carries its hex public key. Creation
 * goes deepest: validCreate checks the signature's format, then validatedCapability checks the
 * request's own fields and hashes the embedded capability JSON against capabilityHash. It then
 * parses that JSON strictly and requires the resulting capability to repeat the request's values.
 * The other checks are single boolean expressions built from the same private helpers and
 * patterns.
 */
package com.alnemex.android.protocol

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.json.JSONObject

internal object DirectInviteValidation {
  /**
   * Public keys and hashes are 64 lowercase hex digits (32 bytes) and signatures are 128 (64
   * bytes); uppercase hex fails, so each value has one accepted spelling.
   */
  private val lowerPublicKey = Regex("^[0-9a-f]{64}$")
  private val lowerSignature = Regex("^[0-9a-f]{128}$")
  private val lowerHash = Regex("^[0-9a-f]{64}$")
  /**
   * Key ids are 1 to 64 characters drawn from lowercase letters, digits, dot, underscore and
   * hyphen.
   */
  private val keyId = Regex("^[a-z0-9._-]{1,64}$")

  /**
   * Opaque ids are 43 unpadded base64url characters that decode to 32 bytes; slugs are 24
   * characters that decode to 18 bytes.
   */
  fun isOpaqueId(value: String): Boolean = canonicalBase64Url(value, 43, 32)
  fun isSlug(value: String): Boolean = canonicalBase64Url(value, 24, 18)
  fun isSignature(value: String): Boolean = lowerSignature.matches(value)
  fun isPublicKey(value: String): Boolean = lowerPublicKey.matches(value)

  /**
   * Upper or mixed case is refused even when the address decodes, and only public-key type
   * addresses pass.
   */
  fun isCanonicalAddress(value: String): Boolean {
    if (value != value.lowercase() || !KaspaAddress.isValid(value)) return false
    val decoded = KaspaAddress.decode(value)
    return decoded?.type == KaspaAddressType.PubKey
  }

  fun validCapability(value: DirectInviteCapabilityV1): Boolean {
    // The ttl must lie between 60_000 ms (one minute) and 604_800_000 ms (seven days); for
    // example, created 1_000 and expires 3_601_000 give 3_600_000, which passes. The display name
    // must be non-empty, have no surrounding whitespace or control characters, and fit in 96 UTF-8
    // bytes, so at most 32 three-byte characters.
    val ttl = value.expiresAtMillis - value.createdAtMillis
    return value.protocolVersion == 1 && value.purpose == "direct_invite_v1" &&
      value.consent == "mutual_contact_after_claim_receipt" && value.createdAtMillis > 0L &&
      value.expiresAtMillis > value.createdAtMillis && ttl in 60_000L..604_800_000L &&
      isOpaqueId(value.inviteId) && value.ownerDisplayName.isNotEmpty() &&
      value.ownerDisplayName == value.ownerDisplayName.trim() &&
      value.ownerDisplayName.toByteArray(StandardCharsets.UTF_8).size <= 96 &&
      value.ownerDisplayName.none { it.isISOControl() } && addressBindsPublicKey(value.ownerAddress, value.ownerPublicKey) &&
      value.canonicalJson().toByteArray(StandardCharsets.UTF_8).size <= 8192
  }

  /**
   * Returns null on any failed step; the capability is returned only if it validates and repeats
   * the request's timestamps, invite id, owner address and public key.
   */
  fun validatedCapability(value: DirectInviteCreateRequestV1): DirectInviteCapabilityV1? {
    if (!validUnsignedCreate(value)) return null
    val canonicalBytes = value.capabilityJson.toByteArray(StandardCharsets.UTF_8)
    // Empty or oversized bodies are rejected before any hashing or parsing.
    if (canonicalBytes.isEmpty() || canonicalBytes.size > 8192) return null
    // The hash covers the exact bytes, so a change in spacing or key order breaks the match with
    // capabilityHash.
    if (DirectInviteCodec.sha256Hex(canonicalBytes) != value.capabilityHash) return null
    val json = DirectInviteJson.parseCanonicalObject(canonicalBytes, 8192) ?: return null
    val capability = parseCapability(json) ?: return null
    return capability.takeIf {
      validCapability(it) && it.createdAtMillis == value.createdAtMillis && it.expiresAtMillis == value.expiresAtMillis &&
        it.inviteId == value.inviteId && it.ownerAddress == value.ownerAddress && it.ownerPublicKey == value.ownerPublicKey
    }
  }

  /**
   * Applies the same version, timestamp and ttl limits as validCapability, and also requires both
   * ids in opaque form and a 64-digit lowercase hex hash; the signature is not examined here.
   */
  private fun validUnsignedCreate(value: DirectInviteCreateRequestV1): Boolean {
    val ttl = value.expiresAtMillis - value.createdAtMillis
    return value.protocolVersion == 1 && value.operation == "direct_invite_create" &&
      value.createdAtMillis > 0L && value.expiresAtMillis > value.createdAtMillis &&
      ttl in 60_000L..604_800_000L && isOpaqueId(value.inviteId) && isOpaqueId(value.createRequestId) &&
      lowerHash.matches(value.capabilityHash) && addressBindsPublicKey(value.ownerAddress, value.ownerPublicKey)
  }

  fun validCreate(value: DirectInviteCreateRequestV1): Boolean =
    isSignature(value.signature) && validatedCapability(value) != null

  /**
   * Revoke and claim requests carry no expiry, so only a positive creation time is required; each
   * signed variant adds the 128-digit signature pattern on top.
   */
  fun validUnsignedRevoke(value: DirectInviteRevokeRequestV1): Boolean =
    value.protocolVersion == 1 && value.operation == "direct_invite_revoke" && value.createdAtMillis > 0L &&
      isOpaqueId(value.inviteId) && isOpaqueId(value.revokeRequestId) && isSlug(value.slug) &&
      addressBindsPublicKey(value.ownerAddress, value.ownerPublicKey)

  fun validRevoke(value: DirectInviteRevokeRequestV1): Boolean =
    validUnsignedRevoke(value) && isSignature(value.signature)

  /**
   * A claim binds the claimant's address to the claimant's key and requires the bootstrap
   * ciphertext hash as 64 lowercase hex digits.
   */
  fun validUnsignedClaim(value: DirectInviteClaimRequestV1): Boolean =
    value.protocolVersion == 1 && value.operation == "direct_invite_claim" && value.createdAtMillis > 0L &&
      isOpaqueId(value.inviteId) && isOpaqueId(value.claimId) && isSlug(value.slug) &&
      lowerHash.matches(value.bootstrapCiphertextHash) && addressBindsPublicKey(value.claimantAddress, value.claimantPublicKey)

  fun validClaim(value: DirectInviteClaimRequestV1): Boolean =
    validUnsignedClaim(value) && isSignature(value.signature)

  /**
   * The receipt signature is checked as an opaque id, meaning 43 base64url characters for 32
   * bytes, which matches the size of an HMAC-SHA256 tag.
   */
  fun validReceipt(value: DirectInviteClaimReceiptV1): Boolean =
    value.algorithm == "alnemex-receipt-hmac-sha256-v1" && lowerHash.matches(value.claimHash) &&
      value.claimedAtMillis > 0L && keyId.matches(value.keyId) && isOpaqueId(value.receiptId) &&
      isOpaqueId(value.signature) && value.status == "claimed"

  fun validReceiptVerify(value: DirectInviteReceiptVerifyRequestV1): Boolean =
    value.operation == "direct_invite_receipt_verify" && value.protocolVersion == 1 && isSlug(value.slug) &&
      validReceipt(value.receipt)

  /**
   * The address must decode with the mainnet or testnet prefix as a public-key address whose
   * payload, hex-encoded, equals publicKey; Hex.encode emits lowercase, which matches the
   * lowercase key pattern.
   */
  private fun addressBindsPublicKey(address: String, publicKey: String): Boolean {
    if (!lowerPublicKey.matches(publicKey) || address != address.lowercase()) return false
    val decoded = KaspaAddress.decode(address) ?: return false
    if (decoded.hrp != KaspaNetwork.Mainnet.hrp && decoded.hrp != KaspaNetwork.Testnet.hrp) return false
    return decoded.type == KaspaAddressType.PubKey && Hex.encode(decoded.payload) == publicKey
  }

  // Accepts only unpadded base64url that round-trips to the same text and decodes to the expected size.
  private fun canonicalBase64Url(value: String, encodedLength: Int, decodedLength: Int): Boolean {
    if (value.length != encodedLength || value.contains('=')) return false
    val decoded = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull() ?: return false
    // Forty-three characters hold 258 bits, so two bits are left over; text that sets them still
    // decodes to 32 bytes but re-encodes differently and is refused.
    return decoded.size == decodedLength && Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value
  }

  /**
   * Returns null when the key-set check fails or any strict field read yields null; otherwise it
   * builds the capability from the nine listed keys.
   */
  private fun parseCapability(json: JSONObject): DirectInviteCapabilityV1? {
    val keys = setOf(
      "consent", "created_at_millis", "expires_at_millis", "invite_id", "owner_address",
      "owner_display_name", "owner_public_key", "protocol_version", "purpose",
    )
    if (!json.hasExactly(keys)) return null
    return DirectInviteCapabilityV1(
      consent = json.strictString("consent") ?: return null,
      createdAtMillis = json.strictPositiveLong("created_at_millis") ?: return null,
      expiresAtMillis = json.strictPositiveLong("expires_at_millis") ?: return null,
      inviteId = json.strictString("invite_id") ?: return null,
      ownerAddress = json.strictString("owner_address") ?: return null,
      ownerDisplayName = json.strictString("owner_display_name") ?: return null,
      ownerPublicKey = json.strictString("owner_public_key") ?: return null,
      protocolVersion = json.strictInt("protocol_version") ?: return null,
      purpose = json.strictString("purpose") ?: return null,
    )
  }
}
