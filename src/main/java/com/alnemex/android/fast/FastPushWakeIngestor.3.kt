package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.wallet.WalletRepository
import org.json.JSONObject

// This file shows part 3 of 9 of the object FastPushWakeIngestor. This part handles
// inline group payloads from untrusted Fast wakes and sends the contact-invite
// bootstrap acknowledgement. It uses these members declared in other parts:
//   private suspend fun materializeFastInlineGroupPayload(context: Context, database: AlneMexDatabase, wake: FastPushWakePayload, walletAddress: String, plaintext: String, nowMillis: Long): String?
//   private fun fastSenderProofStatus(envelope: FastMessageEnvelope, envelopeJson: String): FastSenderProofStatus
//   private suspend fun DiagnosticLogRepository.logFastWake(wake: FastPushWakePayload, event: String): Unit
object FastPushWakeIngestor {
    private const val FastPayloadKindGroupEvent = "group-event"

    /**
     * Returns null when the wake is not an inline group event or cannot be opened with the local
     * key; otherwise returns a handled result, materialized only when a status was stored.
     */
    private suspend fun ingestUntrustedFastGroupPayload(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        localWallet: String,
        storedWalletPrivateKeyHex: String?,
        diagnostics: DiagnosticLogRepository,
    ): FastPushWakeIngestResult? {
        if (
            wake.type != "alnemex_fast_inline_v1" ||
            !wake.payloadKind.equals(FastPayloadKindGroupEvent, ignoreCase = true)
        ) {
            return null
        }

        // With no stored private key nothing can be decrypted, so the wake is left unhandled.
        val privateKey = storedWalletPrivateKeyHex?.takeIf { it.isNotBlank() } ?: return null
        val envelopeJson = wake.inlineEnvelope ?: return null
        val envelope = runCatching { FastMessageEnvelope.fromJson(JSONObject(envelopeJson)) }
            .getOrElse { error ->
                Log.w("AlneMexFastWake", "Failed to parse Fast group envelope id=${wake.fastMessageId}", error)
                diagnostics.logFastWake(wake, "fast_group_payload_invalid_envelope")
                return FastPushWakeIngestResult(
                    handled = true,
                    materialized = false,
                    status = "group_payload_invalid_envelope",
                )
            }

        // Only an Invalid proof rejects the wake; every other proof status continues to
        // decryption.
        val senderProofStatus = fastSenderProofStatus(envelope, envelopeJson)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            diagnostics.logFastWake(wake, "fast_group_payload_sender_proof_invalid")
            return FastPushWakeIngestResult(
                handled = true,
                materialized = false,
                status = "invalid_sender_proof",
            )
        }

        // Outer wake fields must match the signed envelope exactly, with wallets and kind compared
        // case-insensitively, so a wake cannot relabel another envelope's sender, recipient or
        // kind.
        if (
            envelope.fastMessageId != wake.fastMessageId ||
            !envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true) ||
            !envelope.toWallet.equals(wake.toWallet, ignoreCase = true) ||
            !envelope.payloadKind.equals(wake.payloadKind, ignoreCase = true)
        ) {
            diagnostics.logFastWake(wake, "fast_group_payload_envelope_mismatch")
            return FastPushWakeIngestResult(
                handled = true,
                materialized = false,
                status = "group_payload_envelope_mismatch",
            )
        }

        // A decrypt or parse failure returns null (not handled), unlike envelope failures, which
        // report handled = true with materialized = false.
        val plaintext = FastInlineLocalPreviewDecryptor.plaintextForEnvelope(envelope, privateKey)
            ?: return null
        val payload = AlneMexGroupPayload.parseOrNull(plaintext) ?: return null
        if (!isRelevantToWallet(payload, localWallet)) {
            diagnostics.logFastWake(wake, "fast_group_payload_ignored_not_for_wallet")
            return FastPushWakeIngestResult(
                handled = true,
                materialized = false,
                status = "group_payload_not_for_wallet",
            )
        }

        val status = materializeFastInlineGroupPayload(
            context = context,
            database = database,
            wake = wake,
            walletAddress = localWallet,
            plaintext = plaintext,
            nowMillis = System.currentTimeMillis(),
        )
        // A null status is logged as fast_wake_untrusted_group_ignored.
        diagnostics.logFastWake(wake, "fast_wake_untrusted_group_${status ?: "ignored"}")
        return FastPushWakeIngestResult(
            handled = true,
            materialized = status != null,
            status = status ?: "group_payload_ignored",
        )
    }

    private suspend fun sendFastContactInviteBootstrapAck(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        localWallet: String,
        conversationId: String,
        nowMillis: Long,
        diagnostics: DiagnosticLogRepository,
    ) {
        // Each field is written in both camelCase and snake_case so readers of either naming find
        // it.
        val plaintext = JSONObject()
            .put("type", "fast_contact_invite_bootstrap_ack")
            .put("targetTxId", wake.fastMessageId)
            .put("target_tx_id", wake.fastMessageId)
            .put("actorAddress", localWallet)
            .put("actor_address", localWallet)
            .put("acknowledgedAt", nowMillis)
            .put("acknowledged_at", nowMillis)
            .toString()
        // Failures are caught and logged with target, peer and error message cut to 48, 32 and 160
        // characters, so a failed ack never aborts wake handling.
        runCatching {
            val appContext = context.applicationContext
            val walletRepository = WalletRepository(appContext, database)
            // The conversation is built in memory from the wake, with no preview and both
            // timestamps set to nowMillis.
            FastContactInviteBootstrapUseCase(walletRepository).sendContactControl(
                ConversationEntity(
                    id = conversationId,
                    contactAddress = wake.fromWallet,
                    lastMessagePreview = null,
                    lastMessageAt = nowMillis,
                    updatedAt = nowMillis,
                ),
                plaintext,
            )
        }.onSuccess { bootstrap ->
            diagnostics.logFastWake(
                wake,
                "fast_contact_invite_bootstrap_ack_sent_target_${bootstrap.targetCount}",
            )
        }.onFailure { error ->
            diagnostics.log(
                level = "WARN",
                component = "fast_push",
                event = "fast_contact_invite_bootstrap_ack_failed",
                conversationId = conversationId,
                throwable = "target=${wake.fastMessageId.take(48)}; peer=${wake.fromWallet.take(32)}; error=${error.message.orEmpty().take(160)}",
            )
        }
    }

}
