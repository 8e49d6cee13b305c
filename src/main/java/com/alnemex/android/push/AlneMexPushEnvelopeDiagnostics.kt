/*
 * Logs diagnostic events for incoming push payloads whose type marks an inline envelope, without
 * changing any messages. The check runs in a fixed order: type filter, inline payload present,
 * transport parse, stored wallet present, not self-authored, parse succeeded, then a decrypt
 * attempt. Most stops write one WARN or INFO event before returning. A non-matching type returns
 * with nothing logged. Each call builds its own diagnostics and wallet repositories, so no state
 * is kept between calls.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.chat.DirectChatReceiveDecryptor
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import com.alnemex.android.wallet.WalletRepository

object AlneMexPushEnvelopeDiagnostics {
    /**
     * Matched after trimming and lowercasing, so " Audio " counts as "audio"; any other type
     * returns at once with nothing logged.
     */
    private val inlineEnvelopeTypes = setOf(
        "contextual",
        "contextual_control",
        "audio",
        "payment",
    )

    suspend fun inspect(
        context: Context,
        payload: AlneMexPushPayload,
        source: String,
    ) {
        val normalizedType = payload.type.trim().lowercase()
        if (normalizedType !in inlineEnvelopeTypes) {
            return
        }

        val appContext = context.applicationContext
        val diagnostics = DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext))
        val txId = payload.txId
        val sender = payload.sender?.trim().orEmpty()
        // Blank or whitespace-only inline payloads become null and are logged as missing rather
        // than parsed.
        val inlinePayload = payload.contextualPayload
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        if (inlinePayload == null) {
            diagnostics.log(
                level = "WARN",
                category = "push",
                event = "push_envelope_missing_inline_payload",
                txId = txId,
                details = "source=$source; type=$normalizedType; sender=${sender.take(32)}",
            )
            return
        }

        // Parsed before the wallet check so the INFO event below records the parsed type and alias
        // even when a later step stops; an Unknown result is only rejected further down.
        val parsedEnvelope = KasiaPayload.parseTransport(inlinePayload)
        diagnostics.log(
            level = "INFO",
            category = "push",
            event = "push_envelope_inline_payload",
            txId = txId,
            details = buildString {
                append("source=")
                append(source)
                append("; type=")
                append(normalizedType)
                append("; payloadBytes=")
                // Counts two characters per byte, so a 128-character payload logs payloadBytes=64.
                append(inlinePayload.length / 2)
                append("; parsedType=")
                append(parsedEnvelope.type)
                append("; alias=")
                append(parsedEnvelope.alias.orEmpty().take(32))
            },
        )

        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadStoredWallet()
        if (wallet == null) {
            diagnostics.log(
                level = "WARN",
                category = "push",
                event = "push_envelope_wallet_missing",
                txId = txId,
                details = "source=$source; type=$normalizedType; sender=${sender.take(32)}",
            )
            return
        }
        // A blank sender skips the self-authored check, so envelopes without a sender still go on
        // to decryption.
        if (sender.isNotBlank() && AlneMexPushProcessingPolicy.isSelfAuthored(wallet.address, sender)) {
            diagnostics.log(
                level = "INFO",
                category = "push",
                event = "push_envelope_self_authored",
                txId = txId,
                details = "source=$source; type=$normalizedType; sender=${sender.take(32)}",
            )
            return
        }

        // Ends with a WARN here even though the INFO event above has already logged this parse.
        if (parsedEnvelope.type == KasiaPayloadType.Unknown) {
            diagnostics.log(
                level = "WARN",
                category = "push",
                event = "push_envelope_parse_failed",
                txId = txId,
                details = "source=$source; type=$normalizedType; sender=${sender.take(32)}; payloadBytes=${inlinePayload.length / 2}",
            )
            return
        }

        // The alias inside the envelope wins; the push's own contextual alias is used only when
        // the envelope has none.
        val binding = DirectChatReceiveDecryptor.contextualBinding(
            wallet.address,
            payload.recipientAddress,
            sender,
            parsedEnvelope.alias ?: payload.contextualAlias,
        )
        val decrypted = DirectChatReceiveDecryptor.decrypt(
            walletRepository = walletRepository,
            payload = inlinePayload,
            binding = binding,
        )
        if (decrypted != null) {
            val decryptedPayload = decrypted.decryption.payload
            // Contextual messages have their plaintext parsed again to log the chat payload kind;
            // other types log their payload type name instead.
            val decryptedKind = if (decryptedPayload.type == KasiaPayloadType.ContextualMessage) {
                AlneMexChatPayload.parse(decryptedPayload.plaintext).kind.name
            } else {
                decryptedPayload.type.name
            }
            diagnostics.log(
                level = "INFO",
                category = "push",
                event = "push_envelope_decrypt_ok",
                txId = txId,
                details = buildString {
                    append("source=")
                    append(source)
                    append("; type=")
                    append(normalizedType)
                    append("; decryptedType=")
                    append(decryptedPayload.type)
                    append("; payloadKind=")
                    append(decryptedKind)
                    append("; alias=")
                    append(decryptedPayload.alias.orEmpty().take(32))
                    append("; sender=")
                    append(sender.take(32))
                },
            )
            return
        }

        // Reached only when decryption returned null, after parsing, wallet and sender checks all
        // passed.
        diagnostics.log(
            level = "WARN",
            category = "push",
            event = "push_envelope_decrypt_failed",
            txId = txId,
            details = "source=$source; type=$normalizedType; parsedType=${parsedEnvelope.type}; alias=${parsedEnvelope.alias.orEmpty().take(32)}; sender=${sender.take(32)}",
        )
    }
}
