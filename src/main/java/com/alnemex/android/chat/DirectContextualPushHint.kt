/*
 * Builds push hints for outgoing direct messages and sends them through
 * AlneMexPresencePushManager. Payment rows have their transport string taken from the raw text or
 * from JSON fields. Contextual rows are accepted only when their ciphertext prefix carries a
 * suitable alias. Sending first checks that outbound push is allowed. It then uses inline mode for
 * small payloads and a wake hint without the payload otherwise, routing payment and contextual
 * events to separate manager calls in each mode.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.push.AlneMexPresencePushManager
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.PushRegistrationClient
import com.alnemex.android.wallet.WalletRepository
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * payloadBytes is a UTF-8 byte count, so it can exceed the character length for non-ASCII text;
 * alias is empty for payment hints.
 */
internal data class DirectContextualPushHint(
    val payload: String,
    val alias: String,
    val payloadBytes: Int,
    val payloadKind: String?,
    val eventType: String = "contextual",
    val amount: String? = null,
    val amountSompi: String? = null
) {
    // Payloads up to 3200 bytes are sent inline with the push hint.
    val shouldSendInlinePayload: Boolean
        get() = payloadBytes <= directContextualPushInlinePayloadSoftLimit
}

const val directContextualPushInlinePayloadSoftLimit = 3_200
const val directContextualPushConnectTimeoutMillis = 5_000
const val directContextualPushReadTimeoutMillis = 10_000
/**
 * sendInlineHint and sendWakeHint compare eventType with directPaymentEventType to choose the
 * payment path; any other value takes the contextual path.
 */
const val directContextualEventType = "contextual"
const val directPaymentEventType = "payment"

internal fun directContextualPushHintOrNull(
    message: OutboxMessageEntity,
    localPayloadType: String? = null,
): DirectContextualPushHint? {
    // A payment type on either the stored row or the caller's local type sends the row down the
    // payment path, which skips every contextual check below.
    if (
        message.payloadType == "kasia/payment-v1" ||
        localPayloadType == "kasia/payment-v1"
    ) {
        return directPaymentPushHintOrNull(message)
    }
    if (
        message.payloadType != "kasia/contextual-v1" &&
        message.payloadType != "kasia/contextual-control-v1"
    ) {
        return null
    }
    val payload = message.payload.trim()
    if (!payload.startsWith("ciph_msg:1:comm:", ignoreCase = true)) return null
    // The alias is the text between the prefix and the next colon. For example,
    // "ciph_msg:1:comm:Ab__kbp1:x" gives "ab__kbp1"; with no further colon the alias is empty, and
    // the checks below reject it.
    val alias = payload
        .drop("ciph_msg:1:comm:".length)
        .substringBefore(":", "")
        .trim()
        .lowercase()
    val contextualAlias = alias.endsWith("__kbp1")
    // Two conditions must both hold, or the function returns null. The alias must end with
    // "__kbp1", and it must also match at least one of the three ContextualAliasPolicy shapes.
    if (
        !(
            ContextualAliasPolicy.isRouteScopedAlias(alias) ||
                ContextualAliasPolicy.isLegacyTruncatedRouteAlias(alias) ||
                ContextualAliasPolicy.isContactRequestInboxAlias(alias)
            ) ||
        !contextualAlias
    ) {
        return null
    }
    val payloadBytes = payload.toByteArray(Charsets.UTF_8).size
    return DirectContextualPushHint(
        payload = payload,
        alias = alias,
        payloadBytes = payloadBytes,
        payloadKind = directContextualPayloadKind(payload, message.payloadType, localPayloadType),
        eventType = directContextualEventType,
    )
}

/**
 * Amounts come from the metadata and stay null when the raw payload was already a bare transport
 * string.
 */
private fun directPaymentPushHintOrNull(message: OutboxMessageEntity): DirectContextualPushHint? {
    val metadata = paymentTransportMetadataOrNull(message.payload) ?: return null
    val payload = metadata.transportPayload
    // This rechecks the chosen string; in the hex fallback, the hex form itself was already
    // checked to parse as a payment.
    if (KasiaPayload.parseTransport(payload).type != KasiaPayloadType.Payment) return null
    return DirectContextualPushHint(
        payload = payload,
        alias = "",
        payloadBytes = payload.toByteArray(Charsets.UTF_8).size,
        payloadKind = "payment",
        eventType = directPaymentEventType,
        amount = metadata.amountKas,
        amountSompi = metadata.amountSompi,
    )
}

/**
 * Sources are tried in order: the trimmed raw text as a payment transport (without amounts), then
 * the JSON field transportPayload, then transportPayloadHex. Text that is neither a payment
 * transport nor JSON gives null.
 */
private fun paymentTransportMetadataOrNull(raw: String): PaymentTransportMetadata? {
    val text = raw.trim()
    if (KasiaPayload.parseTransport(text).type == KasiaPayloadType.Payment) {
        return PaymentTransportMetadata(text, amountKas = null, amountSompi = null)
    }
    val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
    val amountSompi = json.firstNonBlankString("recipientAmountSompi", "amountSompi", "amount_sompi")
    // Sompi keys are tried in the listed order and the first non-blank value wins. KAS comes from
    // amount or amountKas, and is derived from the sompi value only when both of those are blank.
    val amountKas = json.firstNonBlankString("amount", "amountKas") ?: amountSompi?.let(::sompiToKas)
    // A transportPayload that is blank, or that does not parse as a payment, falls through to the
    // hex field instead of failing.
    json
        .optString("transportPayload")
        .trim()
        .takeIf { it.isNotEmpty() && KasiaPayload.parseTransport(it).type == KasiaPayloadType.Payment }
        ?.let { return PaymentTransportMetadata(it, amountKas, amountSompi) }

    val payloadHex = json.optString("transportPayloadHex").trim().lowercase()
    if (payloadHex.isEmpty()) return null
    if (KasiaPayload.parseTransport(payloadHex).type != KasiaPayloadType.Payment) return null
    // Prefer the hex-decoded payload when it parses as a payment; otherwise keep the hex form.
    return PaymentTransportMetadata(
        transportPayload = runCatching {
            String(Hex.decode(payloadHex), Charsets.UTF_8)
        }.getOrNull()?.takeIf { KasiaPayload.parseTransport(it).type == KasiaPayloadType.Payment }
            ?: payloadHex,
        amountKas = amountKas,
        amountSompi = amountSompi,
    )
}

/**
 * The decimal point moves eight places, so "150000000" gives "1.5" and "100000000" gives "1".
 * Non-numeric input gives null, and zero yields "0", which is then filtered to null.
 */
private fun sompiToKas(value: String): String? =
    runCatching {
        BigDecimal(value.trim())
            .movePointLeft(8)
            .stripTrailingZeros()
            .toPlainString()
    }.getOrNull()?.takeIf { it.isNotBlank() && it != "0" }

/**
 * optString returns an empty string for absent keys, so missing and blank values are both skipped.
 */
private fun JSONObject.firstNonBlankString(vararg keys: String): String? =
    keys
        .firstNotNullOfOrNull { key -> optString(key).trim().takeIf(String::isNotEmpty) }

/**
 * Sends a single hint and reports its mode, with attempt always 1. The notification gate is
 * checked before any transport, and a failure returns the thrown error inside Result.failure.
 */
internal suspend fun sendDirectContextualPushHintWithRetry(
    context: Context,
    walletRepository: WalletRepository,
    peerAddress: String,
    targetTxId: String,
    hint: DirectContextualPushHint,
    expectedSenderAddress: String? = null,
    client: PushRegistrationClient = PushRegistrationClient(),
    onTransportStarted: suspend () -> Unit = {},
): Result<DirectContextualPushHintResult> {
    directContextualPushUnavailableError(context)?.let {
        return Result.failure(it)
    }
    // The flag is set only after onTransportStarted returns, so it stays false if that callback
    // throws.
    var transportStarted = false
    // Allows exactly one transport start per claim.
    val markTransportStarted: suspend () -> Unit = {
        check(!transportStarted) {
            "Direct contextual claim attempted more than one transport start"
        }
        onTransportStarted.invoke()
        transportStarted = true
    }
    directContextualPushUnavailableError(context)?.let {
        return Result.failure(it)
    }
    // The same inline test later chooses the reported mode: "payload" means sendInlineHint ran,
    // and "wake" means the wake path ran.
    val result =
        if (hint.shouldSendInlinePayload) {
            runCatching {
                sendInlineHint(
                    walletRepository = walletRepository,
                    peerAddress = peerAddress,
                    targetTxId = targetTxId,
                    hint = hint,
                    expectedSenderAddress = expectedSenderAddress,
                    client = client,
                    onTransportStarted = markTransportStarted,
                )
            }
        } else {
            sendContextualWakeHintCatching(
                walletRepository = walletRepository,
                peerAddress = peerAddress,
                targetTxId = targetTxId,
                hint = hint,
                expectedSenderAddress = expectedSenderAddress,
                client = client,
                onTransportStarted = markTransportStarted,
            )
        }
    val throwable = result.exceptionOrNull()
    // runCatching also captures coroutine cancellation, so it is rethrown here to keep
    // cancellation propagating rather than becoming a failed Result.
    if (throwable is CancellationException) throw throwable
    if (result.isFailure) {
        return Result.failure(
            throwable
                ?: IllegalStateException(
                    if (transportStarted) {
                        "Direct contextual transport failed after HTTP entry"
                    } else {
                        "Direct contextual transport preparation failed"
                    },
                ),
        )
    }
    return Result.success(
        DirectContextualPushHintResult(
            attempt = 1,
            mode = if (hint.shouldSendInlinePayload) "payload" else "wake",
        ),
    )
}

/**
 * Push availability is refreshed with the application context before outboundAllowed is read. A
 * null result means sending may proceed.
 */
private fun directContextualPushUnavailableError(context: Context): IllegalStateException? {
    val appContext = context.applicationContext
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    return if (AlneMexPushPermissionGate.outboundAllowed) {
        null
    } else {
        IllegalStateException("Direct contextual push hint paused while notifications are disabled")
    }
}

/**
 * Wraps sendWakeHint in runCatching so that both branches of the caller yield a Result; it carries
 * payment wake hints as well as contextual ones.
 */
private suspend fun sendContextualWakeHintCatching(
    walletRepository: WalletRepository,
    peerAddress: String,
    targetTxId: String,
    hint: DirectContextualPushHint,
    expectedSenderAddress: String?,
    client: PushRegistrationClient,
    onTransportStarted: suspend () -> Unit,
): Result<Unit> =
    runCatching {
        sendWakeHint(
            walletRepository = walletRepository,
            peerAddress = peerAddress,
            targetTxId = targetTxId,
            hint = hint,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted,
        )
    }

/**
 * Payment events pass the payment payload and amounts, and other events pass the contextual
 * payload and alias. Both forward the shared start callback.
 */
private suspend fun sendInlineHint(
    walletRepository: WalletRepository,
    peerAddress: String,
    targetTxId: String,
    hint: DirectContextualPushHint,
    expectedSenderAddress: String?,
    client: PushRegistrationClient,
    onTransportStarted: suspend () -> Unit,
) {
    if (hint.eventType == directPaymentEventType) {
        AlneMexPresencePushManager.sendPaymentMessageHint(
            walletRepository = walletRepository,
            peerAddress = peerAddress,
            targetTxId = targetTxId,
            paymentPayload = hint.payload,
            payloadKind = hint.payloadKind,
            amount = hint.amount,
            amountSompi = hint.amountSompi,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted,
        )
    } else {
        AlneMexPresencePushManager.sendContextualMessageHint(
            walletRepository = walletRepository,
            peerAddress = peerAddress,
            targetTxId = targetTxId,
            contextualPayload = hint.payload,
            contextualAlias = hint.alias,
            payloadKind = hint.payloadKind,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted,
        )
    }
}

/**
 * Wake mode sends no payload at all, only the kind, the alias or amounts, and the same start
 * callback.
 */
private suspend fun sendWakeHint(
    walletRepository: WalletRepository,
    peerAddress: String,
    targetTxId: String,
    hint: DirectContextualPushHint,
    expectedSenderAddress: String?,
    client: PushRegistrationClient,
    onTransportStarted: suspend () -> Unit,
) {
    if (hint.eventType == directPaymentEventType) {
        AlneMexPresencePushManager.sendPaymentWakeHint(
            walletRepository = walletRepository,
            peerAddress = peerAddress,
            targetTxId = targetTxId,
            payloadKind = hint.payloadKind,
            amount = hint.amount,
            amountSompi = hint.amountSompi,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted,
        )
    } else {
        AlneMexPresencePushManager.sendContextualWakeHint(
            walletRepository = walletRepository,
            peerAddress = peerAddress,
            targetTxId = targetTxId,
            contextualAlias = hint.alias,
            payloadKind = hint.payloadKind,
            expectedSenderAddress = expectedSenderAddress,
            client = client,
            onTransportStarted = onTransportStarted,
        )
    }
}

/**
 * Payloads without the contextual ciphertext prefix give null. Otherwise the caller's local type
 * takes precedence, and the stored transport type is used only when the local type maps to no
 * kind.
 */
private fun directContextualPayloadKind(
    payload: String,
    transportPayloadType: String?,
    localPayloadType: String?,
): String? {
    if (!payload.startsWith("ciph_msg:1:comm:", ignoreCase = true)) return null
    return normalizedDirectContextualPayloadKind(localPayloadType)
        ?: normalizedDirectContextualPayloadKind(transportPayloadType)
}

/**
 * Checks run in order and the first match wins. For example, "image/payment" gives "payment" and
 * "application/pdf" gives "pdf", while "text/html" and null both give null.
 */
private fun normalizedDirectContextualPayloadKind(payloadType: String?): String? {
    val normalized =
        payloadType
            ?.trim()
            ?.lowercase()
            .orEmpty()
    return when {
        normalized == "text/plain" || normalized == "text" || normalized.endsWith("/text") ->
            "text"
        "payment" in normalized -> "payment"
        "image" in normalized -> "image"
        "photo" in normalized -> "image"
        "video" in normalized -> "video"
        "audio" in normalized -> "audio"
        "voice" in normalized -> "audio"
        "pdf" in normalized -> "pdf"
        "file" in normalized -> "file"
        else -> null
    }
}
