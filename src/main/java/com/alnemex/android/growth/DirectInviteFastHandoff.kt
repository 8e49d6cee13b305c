/*
 * Recognises direct-invite wakes on the fast push channel and provides the wallet, hex, hash and
 * UTF-8 helpers that the handoff code shares. A deferred wake is retryable only when its parsed
 * and raw fields agree, its two wallets are canonical and distinct, and it is observed by its
 * expected expiry. The canonicalisers reject input that is not already trimmed and lowercase
 * rather than repairing it. The decoders return null instead of throwing.
 */
package com.alnemex.android.growth

import com.alnemex.android.fast.FastMessageDeliveryKind
import com.alnemex.android.fast.FastPushWakePayload
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

private const val DIRECT_INVITE_FAST_WAKE_TYPE = "alnemex_fast_inline_v1"
internal const val directInviteFastPayloadKind = "contact-invite"
internal const val directInviteFastMessageIdPrefix = "fast_di_"
internal const val directInviteFastTtlMillis = 604_800_000L
internal const val directInviteFastPeerAliasSource = "direct_invite_fast_handoff"
internal const val directInviteFastPeerDisplayNameSource = "direct_invite"
internal const val directInviteFastCompletedReason = "direct_invite_completed"
internal const val directInviteFastRetryableReason = "direct_invite_retryable"
internal const val directInviteFastTerminalReason = "direct_invite_security_terminal"

private const val DIRECT_INVITE_FAST_ENCRYPTION_ALGORITHM = "kasia-ecies-hex-v1"
private const val DIRECT_INVITE_FAST_EMBEDDED_NONCE = "embedded"
private const val DIRECT_INVITE_FAST_LOG_TAG = "AlneMexDirectInvite"

/**
 * The receiver form delegates to the parameter form. Both compile to static methods taking one
 * FastPushWakePayload, so the JVM name keeps their signatures apart.
 */
@JvmName("isDirectInviteFastWakeOf")
internal fun FastPushWakePayload.isDirectInviteFastWake(): Boolean = isDirectInviteFastWake(this)

// The message id is the prefix followed by the 64-char lowercase SHA-256 hex of the outer wire.
internal fun isDirectInviteFastWake(wake: FastPushWakePayload): Boolean =
    wake.payloadKind == directInviteFastPayloadKind &&
        wake.rawPayloadKind == directInviteFastPayloadKind &&
        wake.rawFastMessageId == wake.fastMessageId &&
        wake.fastMessageId.length == directInviteFastMessageIdPrefix.length + 64 &&
        wake.fastMessageId.startsWith(directInviteFastMessageIdPrefix) &&
        wake.fastMessageId.drop(directInviteFastMessageIdPrefix.length).all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Requires an inline raw delivery kind and an explicitly present creation time.
 */
internal fun hasRequiredDirectInviteFastRawMetadata(wake: FastPushWakePayload): Boolean =
    wake.rawDeliveryKind == FastMessageDeliveryKind.Inline.wireValue && wake.hasExplicitCreatedAtMillis

internal fun isRetryableDirectInviteFastDeferredWake(
    wake: FastPushWakePayload,
    localOwnerWallet: String,
    observedAtMillis: Long,
): Boolean {
    val ownerWallet = localOwnerWallet.canonicalWalletOrNull() ?: return false
    val senderWallet = wake.fromWallet.canonicalWalletOrNull() ?: return false
    // Overflow in the addition throws, and runCatching turns that into false. For example,
    // createdAtMillis 1,000 gives an expected expiry of 604,801,000.
    val expectedExpiresAtMillis = runCatching {
        Math.addExact(wake.createdAtMillis, directInviteFastTtlMillis)
    }.getOrNull() ?: return false
    // Parsed and raw fields must agree. No receipt or envelope may be attached while the envelope
    // is flagged deferred. The observation time may equal the expiry but not pass it.
    return isDirectInviteFastWake(wake) &&
        senderWallet != ownerWallet &&
        wake.type == DIRECT_INVITE_FAST_WAKE_TYPE &&
        wake.rawType == DIRECT_INVITE_FAST_WAKE_TYPE &&
        wake.rawFromWallet == senderWallet &&
        wake.rawToWallet == ownerWallet &&
        wake.transportMode == "fast" &&
        wake.rawTransportMode == "fast" &&
        wake.deliveryKind == FastMessageDeliveryKind.Inline.wireValue &&
        wake.rawDeliveryKind == FastMessageDeliveryKind.Inline.wireValue &&
        wake.hasExplicitCreatedAtMillis &&
        wake.toWallet == ownerWallet &&
        wake.routeAlias == ContextualAliasPolicy.contactRequestInboxAlias(ownerWallet) &&
        wake.rawRouteAlias == ContextualAliasPolicy.contactRequestInboxAlias(ownerWallet) &&
        wake.receiptState == null &&
        wake.envelopeRef == null &&
        wake.inlineEnvelope == null &&
        wake.inlineEnvelopeDeferred &&
        wake.createdAtMillis > 0L &&
        wake.expiresAtMillis == expectedExpiresAtMillis &&
        observedAtMillis > 0L &&
        observedAtMillis <= expectedExpiresAtMillis
}

/**
 * Any result is downgraded to Retryable once authorization no longer holds.
 */
internal fun directInviteFastReceiptResultAfterAuthorization(
    result: DirectInviteFastReceiptVerificationResult,
    stillAuthorized: Boolean,
): DirectInviteFastReceiptVerificationResult =
    if (stillAuthorized) result else DirectInviteFastReceiptVerificationResult.Retryable

/**
 * Keeps the trimmed, lowercased value only if it is unchanged, so " abc" or "ABC" yield null. The
 * value must also pass the product public-key peer check.
 */
internal fun String.canonicalWalletOrNull(): String? =
    trim().lowercase(Locale.US)
        .takeIf { it == this && DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(it) }

/**
 * Uses the same unchanged-after-normalising rule and also requires exactly 64 lowercase hex
 * characters.
 */
internal fun String.canonicalPublicKeyOrNull(): String? =
    trim().lowercase(Locale.US)
        .takeIf { it == this && it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }

/**
 * REPORT makes malformed or unmappable bytes throw instead of being replaced, and runCatching maps
 * that to null.
 */
internal fun strictUtf8(bytes: ByteArray): String? = runCatching {
    StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
}.getOrNull()

/**
 * Empty, odd-length, uppercase or non-hex input gives null. For example, "0aff" decodes to the
 * bytes 0x0a and 0xff.
 */
internal fun decodeLowercaseHex(value: String): ByteArray? {
    if (value.isEmpty() || value.length % 2 != 0 || value != value.lowercase(Locale.US)) return null
    if (value.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
    return ByteArray(value.length / 2) { index ->
        value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

/**
 * Masking with 0xff stops sign extension, so the byte -1 prints as "ff" rather than a negative
 * value.
 */
internal fun ByteArray.lowercaseHex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

/**
 * Renamed for the JVM because the ByteArray extension below has the same static signature.
 */
@JvmName("sha256HexOf")
internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).lowercaseHex()

internal fun ByteArray.sha256Hex(): String = sha256Hex(this)
