package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.ContextualMessageLocalIngestor
import com.alnemex.android.chat.DeterministicRouteBootstrapper
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletRepository
import org.json.JSONObject

object FastPushWakeIngestor {
    // Handles a contact-invite wake addressed to the local contact-request inbox alias,
    // where the sender is not yet a trusted contact.
    private suspend fun ingestUntrustedFastContactInviteBootstrap(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        localWallet: String,
        storedWalletPrivateKeyHex: String?,
        diagnostics: DiagnosticLogRepository
    ): FastPushWakeIngestResult? {
        if (wake.type != "alnemex_fast_inline_v1") return null
        if (!wake.payloadKind.equals("contact-invite", ignoreCase = true)) return null
        val inboxAlias = ContextualAliasPolicy.contactRequestInboxAlias(localWallet)
        if (!wake.routeAlias.equals(inboxAlias, ignoreCase = true)) return null
        val walletPrivateKeyHex = storedWalletPrivateKeyHex?.takeIf { it.isNotBlank() } ?: return null
        val envelopeJson = wake.inlineEnvelope ?: return null
        val envelope = try {
            FastMessageEnvelope.fromJson(JSONObject(envelopeJson))
        } catch (error: Throwable) {
            Log.w("AlneMexFastWake", "Failed to parse Fast contact invite envelope id=${wake.fastMessageId}", error)
            diagnostics.logFastWake(wake, event = "fast_contact_invite_invalid_envelope")
            return FastPushWakeIngestResult(
                acknowledge = true,
                ingested = false,
                reason = "contact_invite_invalid_envelope"
            )
        }
        val senderProofStatus = fastSenderProofStatus(envelope, envelopeJson)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            diagnostics.logFastWake(wake, event = "fast_contact_invite_sender_proof_invalid")
            return FastPushWakeIngestResult(
                acknowledge = true,
                ingested = false,
                reason = "invalid_sender_proof"
            )
        }
        if (envelope.fastMessageId != wake.fastMessageId ||
            !envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true) ||
            !envelope.toWallet.equals(wake.toWallet, ignoreCase = true) ||
            !envelope.routeAlias.equals(inboxAlias, ignoreCase = true)
        ) {
            diagnostics.logFastWake(wake, event = "fast_contact_invite_envelope_mismatch")
            return FastPushWakeIngestResult(
                acknowledge = true,
                ingested = false,
                reason = "contact_invite_envelope_mismatch"
            )
        }

        val decrypted = FastInlineLocalPreviewDecryptor.plaintextForEnvelope(
            envelope = envelope,
            storedWalletPrivateKeyHex = walletPrivateKeyHex
        ) ?: return null
        val payload = ContactRequestPayloadCodec.parse(decrypted)
        if (payload == null || payload.type != "contact_request_open_v1") return null
        if (shouldDropContactInviteV2(database = database, payload = payload)) {
            return FastPushWakeIngestResult(
                acknowledge = true,
                ingested = false,
                reason = "contact_invite_feature_disabled"
            )
        }

        val conversationId = conversationIdForAddress(wake.fromWallet)
        val ingestor = ContextualMessageLocalIngestor(
            context = context.applicationContext,
            contactRepository = ContactRepository(database),
            conversationRepository = ConversationRepository(database),
            messageRepository = MessageRepository(database),
            messageReceiptRepository = MessageReceiptRepository(database),
            contactRequestRepository = ContactRequestRepository(database),
            contactRequestQuarantineRepository = ContactRequestQuarantineRepository(database),
            conversationControlEnqueuer = fastContactInviteControlEnqueuer(context, database),
            contactInviteLiveAcceptedResponsePreparer = fastLiveAcceptedResponsePreparer(context, database),
            kasiaPayloadDecryptor = { null }
        )
        val ingested = ingestor.ingestFastContactInviteControl(
            plaintext = decrypted,
            ownerAddress = localWallet,
            fromWallet = wake.fromWallet,
            conversationId = conversationId,
            fastMessageId = wake.fastMessageId,
            createdAtMillis = envelope.createdAtMillis,
            fastEnvelopeSha256 = if (senderProofStatus == FastSenderProofStatus.Valid) {
                envelope.senderProof?.unsignedEnvelopeSha256
            } else {
                null
            }
        )
        if (!ingested) return null

        val walletRepository = WalletRepository(context.applicationContext, database)
        DeterministicRouteBootstrapper.persistForPeer(
            context = context,
            database = database,
            walletRepository = walletRepository,
            contactAddress = wake.fromWallet,
            source = "fast_contact_invite_bootstrap",
            sendDirectPresence = true,
            prefetchPeerRegistration = true
        )
        AlneMexPushRegistrationRefreshWorker.enqueue(
            context = context,
            reason = "fast_contact_invite_bootstrap",
            prefetchPeerRegistration = true
        )
        val now = System.currentTimeMillis()
        sendFastContactInviteBootstrapAck(
            context = context,
            database = database,
            wake = wake,
            localWallet = localWallet,
            conversationId = conversationId,
            now = now,
            diagnostics = diagnostics
        )
        diagnostics.logFastWake(wake, event = "fast_contact_invite_bootstrap_ingested")
        return FastPushWakeIngestResult(
            acknowledge = true,
            ingested = true,
            reason = "contact_invite_bootstrap_ingested"
        )
    }

}
