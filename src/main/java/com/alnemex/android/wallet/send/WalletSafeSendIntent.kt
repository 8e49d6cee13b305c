/*
 * Describes a prepared send that must be confirmed within a short window, and checks that it is
 * internally consistent before use. validate checks field formats, recomputes the debit and input
 * totals with overflow detection, rehashes the canonical preimage against intentSha256 and checks
 * the clock last. The helpers below supply the format checks, SHA-256 hashing and lowercase hex
 * that validate and canonicalPreimage rely on.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID

data class WalletSafeSendIntent(
    val network: CoreNetwork,
    val requestId: String,
    val recipientCommitmentSha256: String,
    val recipientAddressFingerprintSha256: String,
    val recipientScriptFingerprintSha256: String,
    val privateSendPlanFingerprintSha256: String,
    val unsignedTransactionIdHex: String,
    val unsignedTransactionSha256: String,
    val unsignedTransactionModelSha256: String,
    val recipientAmountSompi: Long,
    val feeSompi: Long,
    val totalDebitSompi: Long,
    val changeAmountSompi: Long,
    val totalInputSompi: Long,
    val inputCount: Int,
    val privacyEffect: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val intentSha256: String
) {
    /**
     * Every failed check goes through safeSendFail; since the clock is checked last, an intent
     * that is both altered and expired reports PreparedTransactionMismatch, not
     * ConfirmationExpired.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun validate(nowMillis: Long) {
        // Each hex field must be exactly 64 lowercase hex characters, and the lifetime must be
        // positive and at most MaximumLifetimeMillis.
        if (
            !requestId.isSafeSendPrintableAscii(128) ||
            !recipientCommitmentSha256.isSafeSendLowerHex(32) ||
            !recipientAddressFingerprintSha256.isSafeSendLowerHex(32) ||
            !recipientScriptFingerprintSha256.isSafeSendLowerHex(32) ||
            !privateSendPlanFingerprintSha256.isSafeSendLowerHex(32) ||
            !unsignedTransactionIdHex.isSafeSendLowerHex(32) ||
            !unsignedTransactionSha256.isSafeSendLowerHex(32) ||
            !unsignedTransactionModelSha256.isSafeSendLowerHex(32) ||
            !intentSha256.isSafeSendLowerHex(32) ||
            recipientAmountSompi <= 0 ||
            feeSompi <= 0 ||
            inputCount !in 1..4096 ||
            privacyEffect !in setOf(
                WalletPrivateSendPrivacyEffect.Unchanged.persistedValue,
                WalletPrivateSendPrivacyEffect.PubliclyLinked.persistedValue
            ) ||
            createdAtMillis <= 0 ||
            expiresAtMillis <= createdAtMillis ||
            expiresAtMillis - createdAtMillis > MaximumLifetimeMillis
        ) {
            safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
        }
        // addExact turns Long overflow into a mismatch instead of a wrapped total; for example,
        // recipient 1000 and fee 10 give debit 1010, then change 90 gives input 1100, which the
        // stored totals must equal.
        val debit = runCatching { Math.addExact(recipientAmountSompi, feeSompi) }
            .getOrElse { safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch) }
        val input = runCatching { Math.addExact(debit, changeAmountSompi) }
            .getOrElse { safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch) }
        if (totalDebitSompi != debit || totalInputSompi != input) {
            safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
        }
        // The hash covers every other field, so changing any one without updating intentSha256 is
        // rejected.
        if (intentSha256 != canonicalPreimage().safeSendSha256Hex()) {
            safeSendFail(WalletSafeSendFailureCode.PreparedTransactionMismatch)
        }
        // Half-open window: createdAtMillis is inclusive, expiresAtMillis exclusive.
        if (nowMillis !in createdAtMillis until expiresAtMillis) {
            safeSendFail(WalletSafeSendFailureCode.ConfirmationExpired)
        }
    }

    // Newline-joined fields whose hash must match intentSha256.
    internal fun canonicalPreimage(): String = listOf(
        "ALNEMEX_SAFE_SEND_INTENT_V1",
        network.wireName,
        requestId,
        recipientCommitmentSha256,
        recipientAddressFingerprintSha256,
        recipientScriptFingerprintSha256,
        privateSendPlanFingerprintSha256,
        unsignedTransactionIdHex,
        unsignedTransactionSha256,
        unsignedTransactionModelSha256,
        recipientAmountSompi.toString(),
        feeSompi.toString(),
        totalDebitSompi.toString(),
        changeAmountSompi.toString(),
        totalInputSompi.toString(),
        inputCount.toString(),
        privacyEffect,
        createdAtMillis.toString(),
        expiresAtMillis.toString()
    ).joinToString("\n")

    /**
     * Keeps field values out of logs, unlike the data-class default that prints every field.
     */
    override fun toString(): String = "WalletSafeSendIntent(value=[redacted])"

    companion object {
        const val MaximumLifetimeMillis: Long = 60_000L
    }
}

/**
 * Length counts UTF-16 chars, which equals bytes here because only codes 33..126 pass, excluding
 * space and control characters.
 */
internal fun String.isSafeSendPrintableAscii(maximumBytes: Int): Boolean =
    isNotEmpty() &&
        length <= maximumBytes &&
        indices.all { this[it].code in 33..126 }

/**
 * With byteCount 32 the string must be exactly 64 chars; uppercase is rejected.
 */
internal fun String.isSafeSendLowerHex(byteCount: Int? = null): Boolean =
    isNotEmpty() &&
        length % 2 == 0 &&
        indices.all { this[it] in '0'..'9' || this[it] in 'a'..'f' } &&
        (byteCount == null || length == byteCount * 2)

/**
 * The round trip rejects text that parses but differs from UUID's lowercase canonical form; a
 * parse failure gives false.
 */
internal fun String.isSafeSendCanonicalUuid(): Boolean =
    runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)

// Null when the unsigned value does not fit into a signed Long.
internal fun ULong.safeLongOrNull(): Long? =
    if (this > Long.MAX_VALUE.toULong()) null else toLong()

internal fun String.safeSendSha256Hex(): String =
    toByteArray(Charsets.UTF_8).safeSendSha256Hex()

internal fun ByteArray.safeSendSha256Hex(): String =
    MessageDigest
        .getInstance("SHA-256")
        .digest(this)
        .toSafeSendHex()

/**
 * Masking with 0xff stops negative bytes from sign-extending, so each byte gives exactly two
 * digits.
 */
internal fun ByteArray.toSafeSendHex(): String =
    joinToString(separator = "") { byte ->
        String.format(Locale.US, "%02x", byte.toInt() and 0xff)
    }
