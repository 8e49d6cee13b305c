package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.DirectChatReceiveDecryptor
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.push.isVisibleInboundFastActivityPayload
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.identity.WalletIdentityInboundDirectChatResolver
import org.json.JSONObject

object FastPushWakeIngestor {
    private const val TAG = "AlneMexFastWake"

    /**
     * Runs a reference wake through the full pipeline. Every rejection returns handled=true and
     * refresh=false. Only an authority rejection during materialization returns handled=false, so
     * that wake stays open for another attempt.
     */
    private suspend fun ingestReferenceWake(
        context: Context,
        wake: FastPushWakePayload,
        walletRepository: WalletRepository,
        localWallet: String,
        referenceFetcher: FastReferenceEnvelopeFetcher,
        diagnostics: DiagnosticLogRepository,
        database: AlneMexDatabase,
        walletNetwork: CoreNetwork,
        identityResolver: WalletIdentityInboundDirectChatResolver,
        inboundOwnerAuthority: DirectChatLocalAuthorityToken,
    ): FastPushWakeIngestResult {
        val envelopeRef = try {
            // A missing ref is passed as an empty string and goes through the same guard. Any
            // throwable from the guard ends the wake.
            FastReferenceEnvelopeRefGuard.requireSafeEnvelopeRef(wake.envelopeRef.orEmpty())
        } catch (error: Throwable) {
            Log.w(TAG, "Invalid Fast reference envelope_ref id=${wake.fastMessageId}", error)
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_invalid_envelope_ref",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "invalid_envelope_ref",
            )
        }

        // Fetch failures are final for this wake: it is marked handled with no refresh, so this
        // path does not retry.
        val envelopeBytes = try {
            referenceFetcher.fetchEnvelope(envelopeRef)
        } catch (error: Throwable) {
            Log.w(TAG, "Failed to fetch Fast reference envelope id=${wake.fastMessageId}", error)
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_fetch_failed",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "reference_fetch_failed",
            )
        }

        // Reference envelopes are limited to 256 KiB.
        if (envelopeBytes.isEmpty() || envelopeBytes.size > 262144) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_envelope_size_rejected",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "reference_envelope_size_rejected",
            )
        }

        // The same decoded text is passed to the sender proof check below, so the proof is
        // evaluated against the received text rather than a re-serialized envelope.
        val envelopeJson = envelopeBytes.toString(Charsets.UTF_8)
        val envelope = try {
            FastMessageEnvelope.fromJson(JSONObject(envelopeJson))
        } catch (error: Throwable) {
            Log.w(TAG, "Failed to parse Fast reference envelope id=${wake.fastMessageId}", error)
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_invalid_reference_envelope",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "invalid_reference_envelope",
            )
        }

        // The envelope is checked against this wake and the requested ref before its sender proof
        // or ciphertext is used. This stops a fetched envelope from being attributed to a
        // different wake.
        if (!referenceEnvelopeMatchesWake(envelope = envelope, wake = wake, envelopeRef = envelopeRef)) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_envelope_mismatch",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "reference_envelope_mismatch",
            )
        }

        // An Invalid proof is rejected before any decryption. Other statuses other than Valid are
        // only judged once the receive key source is known, and again after identity resolution.
        val senderProofStatus = fastSenderProofStatus(envelope, envelopeJson)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_sender_proof_invalid",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "invalid_sender_proof",
            )
        }

        // One timestamp is shared by identity resolution and the stored record, so both see the
        // same receive time.
        val receivedAt = System.currentTimeMillis()
        val payload = KasiaPayload.payment(envelope.encrypted.ciphertext)
        val decryption = DirectChatReceiveDecryptor.decrypt(
            repository = walletRepository,
            messagePayload = payload,
            receiveBinding = WalletKasiaReceiveBinding.fast(
                localWallet = envelope.toWallet,
                suggestedKeyId = envelope.encrypted.keyId,
                senderWallet = envelope.fromWallet,
                senderRouteAlias = envelope.routeAlias ?: wake.routeAlias,
            ),
            includeLegacyAccount0 = true,
        ) ?: run {
            // A null result from decryption ends the wake before any sender proof or identity
            // checks.
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_receive_binding_failed",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "receive_binding_failed",
            )
        }

        // Only messages decrypted with the legacy account 0 key may skip a valid sender proof.
        if (
            decryption.decryption.recipient.source != WalletKasiaReceiveKeySource.LegacyAccount0 &&
            senderProofStatus != FastSenderProofStatus.Valid
        ) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_sender_proof_required",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "sender_proof_required",
            )
        }

        val previewDraft = FastReferenceLocalPreviewDecryptor.attachmentDraftForPlaintext(decryption.plaintext)
        // Stores the validated ref on the envelope that is materialized.
        val inlineEnvelope = envelope.copy(
            envelopeRef = envelopeRef,
        )
        val inboundContinuity = resolveInboundIdentityMaterializationRoute(
            resolver = identityResolver,
            senderAddress = wake.fromWallet,
            routeSenderAddress = envelope.fromWallet,
            walletNetwork = walletNetwork,
            localReceivedAtMs = receivedAt,
            decryptedPayload = decryption.plaintext,
        )
            ?: return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "identity_route_rejected",
            )
        val materializationPeer = inboundContinuity.peerAddress
        val inboundConversationId = inboundContinuity.conversationId
        // Identity continuity can map the message to a peer other than the envelope sender. In
        // that case a Valid sender proof is required, whatever key decrypted the message.
        if (
            !materializationPeer.equals(envelope.fromWallet, ignoreCase = true) &&
            senderProofStatus != FastSenderProofStatus.Valid
        ) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_sender_proof_required_identity_continuity",
            )
            return FastPushWakeIngestResult(
                handled = true,
                refresh = false,
                route = "sender_proof_required",
            )
        }
        // The recipient comes from the key that actually decrypted the message, not from
        // envelope.toWallet.
        val inboundRecipientWallet = decryption.decryption.recipient.recipientAddress
        // Without a preview draft, the notification uses a fixed generic text, and the body falls
        // back to the decrypted plaintext, or to an empty string when that is null.
        val result = materializeInboundDirectFast(
            context = context,
            database = database,
            inboundOwnerAuthority = inboundOwnerAuthority,
            request = FastInboundDirectMaterializationRequest(
                wake = wake,
                envelope = inlineEnvelope,
                conversationId = inboundConversationId,
                materializationPeer = materializationPeer,
                displayPeer = envelope.fromWallet,
                recipientWallet = inboundRecipientWallet,
                senderWallet = localWallet,
                previewText = previewDraft?.previewText,
                notificationText = previewDraft?.previewText
                    ?: "Neue verschluesselte Nachricht empfangen. Vollstaendige Synchronisierung folgt.",
                bodyText = previewDraft?.previewText ?: decryption.plaintext.orEmpty(),
                deliveryTransport = "alnemex/fast-reference",
                receivedAt = receivedAt,
                attachmentMetadata = previewDraft?.metadata,
                visibleActivity = isVisibleInboundFastActivityPayload(
                    payloadKind = inlineEnvelope.payloadKind,
                    cleartextBody = previewDraft?.previewText,
                ),
            ),
        )
        when (result) {
            // This is the only result that leaves the wake unhandled. Nothing is stored or
            // acknowledged, so a later attempt with the authority available can still materialize
            // it.
            FastInboundDirectMaterializationResult.AuthorityRejected -> {
                diagnostics.logFastWake(
                    wake = wake,
                    event = "fast_wake_reference_retry_authority_unavailable",
                )
                return FastPushWakeIngestResult(
                    handled = false,
                    refresh = false,
                    route = "inbound_authority_unavailable",
                )
            }
            // Requests are handled but ask for a refresh, so a full sync can surface them.
            FastInboundDirectMaterializationResult.DeletedPeerRequest -> {
                diagnostics.logFastWake(
                    wake = wake,
                    event = "fast_wake_deleted_peer_reactivation_request",
                )
                return FastPushWakeIngestResult(
                    handled = true,
                    refresh = true,
                    route = "deleted_peer_reactivation_request",
                )
            }
            FastInboundDirectMaterializationResult.UnknownPeerRequest -> {
                diagnostics.logFastWake(
                    wake = wake,
                    event = "fast_wake_unknown_peer_contact_request",
                )
                return FastPushWakeIngestResult(
                    handled = true,
                    refresh = true,
                    route = "unknown_peer_contact_request",
                )
            }
            is FastInboundDirectMaterializationResult.Stored -> {
                // Acknowledgement happens only after a successful store, using the authority that
                // the store returned.
                acknowledgeInboundFastMessageStored(
                    context = context,
                    database = database,
                    message = result.message,
                    expectedAuthority = result.authority,
                )
            }
        }
        diagnostics.logFastWake(
            wake = wake,
            event = "fast_wake_reference_stored",
        )
        return FastPushWakeIngestResult(
            handled = true,
            refresh = true,
            route = "stored",
        )
    }
}
