/*
 * Derives a per-owner route alias, parses the strict outer ciphertext envelope, decodes Base64
 * only in canonical form, and folds raw transaction security failures into the shared security
 * reasons. The envelope parser chains strictUtf8 and decodeCanonicalBase64Url, so malformed bytes,
 * separators or encodings yield null.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

private const val MAXIMUM_OUTER_CIPHERTEXT_BASE64URL_CHARACTERS = 1398124

/**
 * Each provenance object is exposed as a static field typed Any, revealing only its identity.
 */
@JvmField
internal val DIRECT_INVITE_D5_INGRESS_CLASSIFIER_PROVENANCE: Any = DirectInviteRecoveryV3IngressClassifierProvenance

@JvmField
internal val DIRECT_INVITE_D5_ROUTE_EXPECTATION_PROVENANCE: Any = DirectInviteRecoveryV3RouteExpectationProvenance

@JvmField
internal val DIRECT_INVITE_D5_AUTHENTICATED_ROUTE_PROVENANCE: Any = DirectInviteRecoveryV3AuthenticatedRouteProvenance

@JvmField
internal val DIRECT_INVITE_D5_INITIAL_INGRESS_OPEN_PROVENANCE: Any = DirectInviteRecoveryV3InitialIngressOpenProvenance

@JvmField
internal val DIRECT_INVITE_D5_KASIA_OPEN_PROVENANCE: Any = DirectInviteRecoveryV3KasiaOpenProvenance

@JvmField
internal val DIRECT_INVITE_D5_INITIAL_SEAL_PROVENANCE: Any = DirectInviteRecoveryV3InitialSealProvenance

/**
 * Copies the four guard fields positionally into the wallet handle, so the argument order must
 * match the handle's constructor.
 */
internal fun DirectInviteRecoveryV3AuthorityGuardContext.toHandle(): ActiveWalletGuardHandle =
    ActiveWalletGuardHandle(walletBindingHash, walletRevision, walletSessionEpochHash, generation)

internal fun directAlias(ownerAddress: String): String? {
    // Only spaces are trimmed, not tabs, and lowercasing with Locale.US keeps the result
    // independent of the device locale.
    val normalized = ownerAddress.trimAsciiSpaces().lowercase(Locale.US)
    // Non-ASCII input returns null before the US-ASCII encoding, so no character is replaced.
    // Otherwise the alias is crin_, then the first 16 characters of the hash text, then __kbs1.
    return if (normalized.isEmpty() || normalized.any { it.code > 0x7f }) null
    else "crin_${sha256Hex(normalized.toByteArray(StandardCharsets.US_ASCII)).take(16)}__kbs1"
}

internal fun strictOuterEnvelope(bytes: ByteArray): DirectInviteRecoveryV3StrictOuterEnvelope? {
    val text = strictUtf8(bytes) ?: return null
    val prefix = "ciph_msg:1:comm:"
    if (!text.startsWith(prefix)) return null
    val remainder = text.removePrefix(prefix)
    val split = remainder.indexOf(':')
    // Exactly one colon is allowed. A split of -1 or 0 means no colon or an empty alias, lastIndex
    // means an empty ciphertext, and any second colon rejects. So ab:Q0 passes but ab:Q:0 fails.
    if (split <= 0 || split == remainder.lastIndex || remainder.indexOf(':', split + 1) >= 0) return null
    val alias = remainder.substring(0, split)
    val encoded = remainder.substring(split + 1)
    // The character cap is checked before decoding, so oversized text is rejected without
    // allocating the decoded buffer.
    if (alias.isEmpty() || encoded.isEmpty() || encoded.length > MAXIMUM_OUTER_CIPHERTEXT_BASE64URL_CHARACTERS) return null
    val decoded = decodeCanonicalBase64Url(encoded) ?: return null
    if (decoded.size > 1048592) return null
    if (Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != encoded) return null
    return DirectInviteRecoveryV3StrictOuterEnvelope(alias, encoded)
}

internal fun decodeCanonicalStandardBase64(value: String): ByteArray? {
    if (value.isEmpty()) return null
    if (value.any { it == '\n' || it == '\r' || it == ' ' || it == '\t' }) return null
    val decoded = runCatching { Base64.getDecoder().decode(value) }.getOrNull() ?: return null
    // Round-tripping rejects non-canonical text. QQ== re-encodes to itself, but QR== decodes to
    // the same byte and re-encodes as QQ==, so it returns null.
    return decoded.takeIf { Base64.getEncoder().encodeToString(it) == value }
}

internal fun decodeCanonicalBase64Url(value: String): ByteArray? {
    if (value.isEmpty() || value.contains('=') || value.any {
            it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_'
        }) return null
    val decoded = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull() ?: return null
    return decoded.takeIf { Base64.getUrlEncoder().withoutPadding().encodeToString(it) == value }
}

internal fun String.trimAsciiSpaces(): String =
    trim { it == ' ' }

internal fun DirectInviteRecoveryV3RawTransactionResult.SecurityReason.securityReason(): DirectInviteRecoveryV3SecurityReason =
    when (this) {
        DirectInviteRecoveryV3RawTransactionResult.SecurityReason.InvalidJson,
        DirectInviteRecoveryV3RawTransactionResult.SecurityReason.DuplicateJsonKey ->
            DirectInviteRecoveryV3SecurityReason.CanonicalJsonInvalid
        DirectInviteRecoveryV3RawTransactionResult.SecurityReason.InvalidRequestedTransactionId,
        DirectInviteRecoveryV3RawTransactionResult.SecurityReason.TransactionIdMismatch ->
            DirectInviteRecoveryV3SecurityReason.RecordGuardInvalid
        DirectInviteRecoveryV3RawTransactionResult.SecurityReason.InvalidPayloadHex ->
            DirectInviteRecoveryV3SecurityReason.WrapperInvalid
    }
