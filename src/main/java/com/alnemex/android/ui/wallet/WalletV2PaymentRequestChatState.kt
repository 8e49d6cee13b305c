/*
 * Validates composer drafts into payment request input and maps chat payloads to card display
 * state. Typed decimal amounts become Long counts scaled by 10^8, which formatWalletV2Sompi
 * reverses. Payloads are classified by a regex on their type field, then parsed by the matching
 * canonical codec and checked structurally before a card is filled.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.PaymentReceiptV2
import com.alnemex.android.wallet.PaymentReceiptV2Codec
import com.alnemex.android.wallet.PaymentRequestV2
import com.alnemex.android.wallet.PaymentRequestV2Codec
import com.alnemex.android.wallet.PreparedPaymentRequestV2
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Accepts up to eight decimals or a bare fraction like ".5"; signs, exponents and "1." fail.
 */
private val kasAmountPattern = Regex("(?:[0-9]+(?:\\.[0-9]{1,8})?|\\.[0-9]{1,8})")
private val longMaxBigInteger = BigInteger.valueOf(Long.MAX_VALUE)

// Captures the payment payload type without parsing the whole JSON.
private val paymentTypePattern = Regex("\\\"type\\\"\\s*:\\s*\\\"(alnemex_payment_(?:request|receipt)_v2)\\\"")

internal fun WalletV2PaymentRequestComposerDraft.validate(): WalletV2PaymentRequestComposerValidation {
    // Null means malformed input; a parse holding null means the field was empty, so no amount is
    // passed on.
    val amount = parseOptionalKasAmountSompiLong(amountKas)
        ?: return WalletV2PaymentRequestComposerValidation.Invalid(WalletV2PaymentRequestComposerError.InvalidAmount)
    // A blank memo becomes null; otherwise it is capped at 512 UTF-8 bytes, which allows fewer
    // characters for multibyte text, and may not contain NUL.
    val memo = memo.trim().takeIf { it.isNotEmpty() }
    if (
        memo != null &&
        (memo.toByteArray(Charsets.UTF_8).size > 512 || '\u0000' in memo)
    ) {
        return WalletV2PaymentRequestComposerValidation.Invalid(WalletV2PaymentRequestComposerError.InvalidMemo)
    }
    return WalletV2PaymentRequestComposerValidation.Valid(
        WalletV2PaymentRequestComposerInput(amount.value, memo, lifetime.millis)
    )
}

internal fun parseOptionalKasAmountSompiLong(raw: String): ParsedOptionalSompi? {
    val value = raw.trim()
    if (value.isEmpty()) return ParsedOptionalSompi(null)
    // "1,5" becomes "1.5"; "1,000.5" then has two dots and fails the pattern.
    val normalized = value.replace(',', '.')
    if (!kasAmountPattern.matches(normalized)) return null
    val amount = runCatching { BigDecimal(normalized) }.getOrNull() ?: return null
    // Zero, such as "0.0", matches the pattern but is rejected here.
    if (amount.compareTo(BigDecimal.ZERO) <= 0) return null
    // With at most eight decimals the exact conversion succeeds: "1.5" gives 150000000 and
    // ".00000001" gives 1.
    val sompiInteger =
        runCatching { amount.movePointRight(8).toBigIntegerExact() }.getOrNull() ?: return null
    // Amounts beyond Long.MAX_VALUE return null instead of wrapping.
    if (sompiInteger <= BigInteger.ZERO || sompiInteger > longMaxBigInteger) return null
    return ParsedOptionalSompi(sompiInteger.toLong())
}

internal fun PreparedPaymentRequestV2.hasSufficientRemainingValidity(
    nowMillis: Long,
    minimumRemainingValidityMillis: Long = 60_000L
): Boolean {
    require(minimumRemainingValidityMillis >= 0)
    // Saturates instead of overflowing; at Long.MAX_VALUE no expiry can be greater, so the result
    // is false.
    val minimumExpiry = if (nowMillis > Long.MAX_VALUE - minimumRemainingValidityMillis) {
        Long.MAX_VALUE
    } else {
        nowMillis + minimumRemainingValidityMillis
    }
    // The comparison is strict: with now at 1000 and the default margin, expiry 61001 passes but
    // 61000 does not.
    return request.expiresAtMillis > minimumExpiry
}

internal fun walletV2PaymentRequestDismissAction(
    showingQr: Boolean,
    isWorking: Boolean
): WalletV2PaymentRequestDismissAction = when {
    // Working is checked first, so dismissal is ignored even while the QR view shows.
    isWorking -> WalletV2PaymentRequestDismissAction.Ignore
    showingQr -> WalletV2PaymentRequestDismissAction.ShowComposer
    else -> WalletV2PaymentRequestDismissAction.Dismiss
}

internal fun walletV2PaymentCardState(
    payload: String,
    isOutbound: Boolean,
    nowMillis: Long,
    enabled: Boolean
): WalletV2PaymentCardState? {
    if (!enabled) return null
    // Unknown types give null, but a known type that fails parsing or the structural checks gives
    // an invalid card.
    return when (paymentPayloadType(payload)) {
        "alnemex_payment_request_v2" -> paymentRequestCardState(payload, isOutbound, nowMillis)
        "alnemex_payment_receipt_v2" -> paymentReceiptCardState(payload, isOutbound)
        else -> null
    }
}

/**
 * Uses the regex alone, so payloads that render as invalid cards still count.
 */
internal fun isWalletV2PaymentPayload(payload: String): Boolean = paymentPayloadType(payload) != null

private fun paymentRequestCardState(payload: String, isOutbound: Boolean, nowMillis: Long): WalletV2PaymentCardState {
    val request = runCatching { PaymentRequestV2Codec.parseCanonicalSignedJson(payload) }.getOrNull()
    // Expiry is inclusive: a request counts as expired from expiresAtMillis itself.
    return if (request != null && isRequestStructurallyPresentable(request)) {
        WalletV2PaymentCardState(
            kind = WalletV2PaymentCardKind.Request,
            titleSource = if (isOutbound) "Zahlungsanfrage gesendet" else "Zahlungsanfrage empfangen",
            amountSompi = request.amountSompi,
            memo = request.memo,
            recipientAddress = request.recipientAddress,
            expiresAtMillis = request.expiresAtMillis,
            txId = null,
            warningSource = if (isOutbound) null else "Identität nicht verifiziert. Bezahlen ist in dieser Version noch nicht verfügbar.",
            isExpired = nowMillis >= request.expiresAtMillis,
            isInvalid = false
        )
    } else {
        invalidPaymentCard(WalletV2PaymentCardKind.Request)
    }
}

private fun paymentReceiptCardState(payload: String, isOutbound: Boolean): WalletV2PaymentCardState {
    val receipt = runCatching { PaymentReceiptV2Codec.parseCanonicalSignedJson(payload) }.getOrNull()
    // Receipts never expire and always carry the unverified warning.
    return if (receipt != null && isReceiptStructurallyPresentable(receipt)) {
        WalletV2PaymentCardState(
            kind = WalletV2PaymentCardKind.Receipt,
            titleSource = if (isOutbound) "Zahlungsbeleg gesendet" else "Zahlungsbeleg empfangen",
            amountSompi = receipt.amountSompi,
            memo = null,
            recipientAddress = receipt.recipientAddress,
            expiresAtMillis = null,
            txId = receipt.txId,
            warningSource = "Beleg und On-Chain-Status sind nicht verifiziert.",
            isExpired = false,
            isInvalid = false
        )
    } else {
        invalidPaymentCard(WalletV2PaymentCardKind.Receipt)
    }
}

private fun isRequestStructurallyPresentable(request: PaymentRequestV2): Boolean {
    // Ids need 16 to 128 characters in 0x21..0x7e, which excludes space and control characters.
    if (request.requestId.length !in 16..128 ||
        request.requestId.any { it.code !in 0x21..0x7e }
    ) return false
    // An absent amount passes; unlike the composer, an empty memo is rejected rather than read as
    // absent.
    if (request.amountSompi != null && request.amountSompi <= 0L) return false
    request.memo?.let { memo ->
        if (memo.isEmpty() ||
            memo.toByteArray(Charsets.UTF_8).size > 512 ||
            '\u0000' in memo
        ) return false
    }
    // Lifetime is capped at 604800000 ms, seven days; hex lengths are byte counts doubled, so 32,
    // 64 and 128 characters.
    return request.createdAtMillis > 0L &&
        request.expiresAtMillis > request.createdAtMillis &&
        request.expiresAtMillis - request.createdAtMillis <= 604_800_000L &&
        request.nonce.isLowerHex(16) &&
        request.recipientScriptPublicKeyHash.isLowerHex(32) &&
        request.identitySignature.isLowerHex(64) &&
        request.recipientAddress.isNotBlank()
}

/**
 * Uses the same id rules as requests, but the amount must be positive.
 */
private fun isReceiptStructurallyPresentable(receipt: PaymentReceiptV2): Boolean =
    receipt.requestId.length in 16..128 &&
        receipt.requestId.all { it.code in 0x21..0x7e } &&
        receipt.amountSompi > 0L &&
        receipt.requestHash.isLowerHex(32) &&
        receipt.txId.isLowerHex(32) &&
        receipt.payerIdentitySignature.isLowerHex(64) &&
        receipt.recipientAddress.isNotBlank() &&
        receipt.paidAtMillis > 0L

/**
 * Carries only kind and title, so no field from the rejected payload reaches the card.
 */
private fun invalidPaymentCard(kind: WalletV2PaymentCardKind): WalletV2PaymentCardState =
    WalletV2PaymentCardState(
        kind = kind,
        titleSource = if (kind == WalletV2PaymentCardKind.Request) "Ungültige Zahlungsanfrage" else "Ungültiger Zahlungsbeleg",
        amountSompi = null,
        memo = null,
        recipientAddress = null,
        expiresAtMillis = null,
        txId = null,
        warningSource = null,
        isExpired = false,
        isInvalid = true
    )

/**
 * Takes the first match anywhere in the text; only the codec parse confirms the structure.
 */
private fun paymentPayloadType(payload: String): String? =
    paymentTypePattern.find(payload)?.groupValues?.getOrNull(1)

/**
 * Uppercase fails, and the length must be exactly two characters per byte.
 */
private fun String.isLowerHex(byteCount: Int): Boolean =
    length == byteCount * 2 && all { it in '0'..'9' || it in 'a'..'f' }

/**
 * 150000000 gives "1.5"; 1000000000 gives "10", as toPlainString expands the 1E+1 left by
 * stripping.
 */
internal fun formatWalletV2Sompi(amountSompi: Long): String =
    BigDecimal.valueOf(amountSompi).movePointLeft(8).stripTrailingZeros().toPlainString()
