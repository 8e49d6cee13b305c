/*
 * Builds diagnostic text for chat outbox messages. It sorts a payload into a kind, describes a
 * broadcast event in "key=value; " pairs, and turns sompi amounts into KAS text. Optional event
 * fields appear only when they are set, and errors are run through the sanitizer before they are
 * logged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexChatPayload
import java.util.Locale
import com.alnemex.android.chat.ChatOutboxBroadcastMessageEvent
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.db.OutboxMessageEntity

/**
 * The message counts as a payment only when its type reads "payment", because the kind check
 * returns that value before any parsing.
 */
internal fun isPaymentOutboxMessage(message: OutboxMessageEntity): Boolean =
    diagnosticPayloadKind(message.payload, message.payloadType) == "payment"

internal fun diagnosticOutboxMessageDetails(event: ChatOutboxBroadcastMessageEvent): String = buildString {
    append("outboxId=")
    append(event.message.id)
    append("; index=")
    // The zero-based event index is logged one-based, so the first message shows "index=1".
    append(event.index + 1)
    append("; payloadKind=")
    append(diagnosticPayloadKind(event.message.payload, event.message.payloadType))
    append("; payloadType=")
    append(event.message.payloadType)
    append("; status=")
    append(event.message.status)
    // A fee of 150000 sompi yields "; feeSompi=150000; feeKas=0.00150000".
    event.feeSompi?.let {
        append("; feeSompi=")
        append(it)
        append("; feeKas=")
        append(formatSompiAsKas(it))
    }
    event.feeMultiplier?.let {
        append("; feeMultiplier=")
        append(it)
    }
    event.utxoCount?.let {
        append("; utxoCount=")
        append(it)
    }
    event.totalInputSompi?.let {
        append("; totalInputSompi=")
        append(it)
    }
    event.outputAmountSompi?.let {
        append("; outputAmountSompi=")
        append(it)
    }
    event.error?.let {
        append("; error=")
        append(DiagnosticLogSanitizer.errorSummary(it))
    }
}

private fun formatSompiAsKas(value: ULong): String {
    val sompiPerKas = 100_000_000uL
    val whole = value / sompiPerKas
    // The remainder is padded to eight digits, so 150_000_000 gives "1.50000000" and 5 gives
    // "0.00000005".
    val fraction = (value % sompiPerKas).toString().padStart(8, '0')
    return "$whole.$fraction"
}

/**
 * The kind of an outbox payload for logs: "payment" for payment rows, else the parsed chat
 * payload's kind ("text", "image", ...), else the stored payload type.
 */
internal fun diagnosticPayloadKind(payload: String, payloadType: String): String {
    // The type is trimmed and lowercased, so " Payment " still counts as a payment.
    val type = payloadType.trim().lowercase(Locale.US)
    if (type == "payment") return type
    // If parsing throws, the stored type is used instead, and a blank type becomes "unknown".
    return runCatching { AlneMexChatPayload.parse(payload).kind.name.lowercase(Locale.US) }
        .getOrElse { type.ifEmpty { "unknown" } }
}
