/*
 * Derives lowercase hex SHA-256 identifiers for direct-invite recovery. localContactId,
 * inboundDedupe and peerBinding each hash a distinct domain string followed by a zero byte, so the
 * same input gives unrelated results per purpose. directRouteAlias hashes the bare address and
 * keeps only a 16-char prefix. The address-based functions first require a canonical Kaspa address
 * and return null otherwise, while inboundDedupe requires two 64-char lowercase hex inputs.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object DirectInviteRecoveryV3CompletionHashes {
    private const val peerBindingDomain = "alnemex_direct_invite_peer_binding_v1"
    const val localContactDomain = "alnemex_direct_invite_local_contact_id_v1"
    const val inboundDedupeDomain = "alnemex_direct_invite_inbound_dedupe_v1"
    /**
     * isPermittedLocalContactHash refuses this exact value even though it is a well-formed digest.
     */
    const val legacyAuditOnlyLocalContactHash =
        "3250bb5434321055df410d0eccab1f46fa9d3f465817a00a9442ef0913d7b2cf"
    /**
     * Lowercase only, so an uppercase hex digest fails every check that uses this pattern.
     */
    private val sha256 = Regex("^[0-9a-f]{64}$")

    /**
     * Hashes domain UTF-8 bytes, 0x00, then the address as ASCII into 64 lowercase hex chars; a
     * mixed-case or non-round-tripping address returns null instead.
     */
    fun localContactId(canonicalPeerAddress: String): String? {
        if (!isCanonicalPeerAddress(canonicalPeerAddress)) return null
        val domain = localContactDomain.toByteArray(StandardCharsets.UTF_8)
        val peer = canonicalPeerAddress.toByteArray(StandardCharsets.US_ASCII)
        return digest(domain + byteArrayOf(0) + peer)
    }

    /**
     * Hashes domain, 0x00, transactionId, 0x00, outerPayloadSha256, so swapping the two inputs
     * yields a different value.
     */
    fun inboundDedupe(transactionId: String, outerPayloadSha256: String): String? {
        if (!sha256.matches(transactionId) || !sha256.matches(outerPayloadSha256) ||
            !transactionId.isAscii() || !outerPayloadSha256.isAscii()
        ) return null
        val domain = inboundDedupeDomain.toByteArray(StandardCharsets.US_ASCII) + byteArrayOf(0)
        return digest(domain + transactionId.toByteArray(StandardCharsets.US_ASCII) +
            byteArrayOf(0) + outerPayloadSha256.toByteArray(StandardCharsets.US_ASCII))
    }

    /**
     * Same byte layout as localContactId but under its own domain, so one peer gets unrelated
     * contact id and binding values.
     */
    fun peerBinding(canonicalPeerAddress: String): String? {
        if (!isCanonicalPeerAddress(canonicalPeerAddress)) return null
        val domain = peerBindingDomain.toByteArray(StandardCharsets.UTF_8) + byteArrayOf(0)
        return digest(domain + canonicalPeerAddress.toByteArray(StandardCharsets.US_ASCII))
    }

    /**
     * No domain prefix here; the alias is "crin_", the first 16 hex chars (64 bits) of the digest,
     * then "__kbs1", 27 chars in total.
     */
    fun directRouteAlias(canonicalOwnerAddress: String): String? {
        if (!isCanonicalPeerAddress(canonicalOwnerAddress)) return null
        return "crin_" + digest(canonicalOwnerAddress.toByteArray(StandardCharsets.US_ASCII))
            .take(16) + "__kbs1"
    }

    fun isPermittedLocalContactHash(value: String): Boolean =
        sha256.matches(value) && value != legacyAuditOnlyLocalContactHash

    fun isSha256(value: String): Boolean = sha256.matches(value)

    /**
     * True only for a canonical address whose decoded type is PubKey; the address is decoded
     * twice, once inside the canonical check.
     */
    fun isProductPublicKeyPeer(value: String): Boolean =
        isCanonicalPeerAddress(value) &&
            KaspaAddress.decode(value)?.type == KaspaAddressType.PubKey

    /**
     * Hashes raw bytes with no domain prefix and no input check.
     */
    fun sha256(bytes: ByteArray): String = digest(bytes)

    /**
     * Accepts a value only if it is lowercase printable ASCII, decodes, carries the mainnet or
     * testnet prefix, and re-encodes to the identical string, which rejects any other spelling of
     * the same payload.
     */
    private fun isCanonicalPeerAddress(value: String): Boolean {
        if (value.isEmpty() || !value.isAscii() || value != value.lowercase()) return false
        val decoded = KaspaAddress.decode(value) ?: return false
        val network = when (decoded.hrp) {
            KaspaNetwork.Mainnet.hrp -> KaspaNetwork.Mainnet
            KaspaNetwork.Testnet.hrp -> KaspaNetwork.Testnet
            else -> return false
        }
        return KaspaAddress.encode(decoded.type, decoded.payload, network) == value
    }

    // Printable ASCII only, space excluded.
    private fun String.isAscii(): Boolean = all { it in '!'..'~' }

    /**
     * Prints each of the 32 bytes as two lowercase hex digits; masking with 0xff stops negative
     * bytes from printing sign-extended, so the result is always 64 chars.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
}
