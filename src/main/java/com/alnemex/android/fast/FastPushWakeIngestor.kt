package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.DirectChatReceiveDecryptor
import com.alnemex.android.chat.AlneMexRelayRuntimeSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.chat.directChatCoreNetwork
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.growth.DirectInviteFastOwnerIngressCoordinator
import com.alnemex.android.growth.DirectInviteFastOwnerIngressResult
import com.alnemex.android.growth.DirectInviteFastOwnerIngressStage
import com.alnemex.android.growth.hasRequiredDirectInviteFastRawMetadata
import com.alnemex.android.growth.isDirectInviteFastWake
import com.alnemex.android.growth.isRetryableDirectInviteFastDeferredWake
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.push.AlneMexPushPeerTrust
import com.alnemex.android.push.isVisibleInboundFastActivityPayload
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime
import com.alnemex.android.wallet.identity.WalletIdentityInboundDirectChatResolver
import org.json.JSONObject

/**
 * Routes an inbound Fast push wake to its handler: receipts, reference wakes,
 * direct invites, group payloads, internal controls or inline direct messages.
 */
object FastPushWakeIngestor {
    private const val tag = "AlneMexFastWake"
    /**
     * 262144 bytes is 256 KiB.
     */
    private const val maxFastReferenceEnvelopeBytes: Int = 262144

    private val semanticallyAcceptedCapabilityAckResults = setOf(
        "avatar_v2_capability_confirmed",
        "avatar_v2_capability_revoked",
    )

    suspend fun ingest(
        context: Context,
        data: Map<String, String>,
        referenceFetcher: FastReferenceEnvelopeFetcher = RelayFastReferenceEnvelopeFetcher(),
        inboundIdentityResolver: WalletIdentityInboundDirectChatResolver? = null,
    ): FastPushWakeIngestResult {
        val wake = FastPushWakePayload.fromData(data)
            ?: return FastPushWakeIngestResult(false, false, "not_fast")
        val appContext = context.applicationContext
        // Relay settings are reloaded from their store on every wake, before any database or
        // wallet work.
        AlneMexRelayRuntimeSettings.reloadFrom(RelayDataServerSettingsStore(appContext))
        val database = AlneMexDatabaseProvider.get(appContext)
        val diagnostics = DiagnosticLogRepository(database)
        val walletRepository = WalletRepository(appContext)
        val wallet = walletRepository.loadStoredWallet()
        val resolvedIdentityResolver = inboundIdentityResolver ?: WalletIdentityDirectChatRuntime.inboundResolver(
            appContext,
            WalletAddressSurface.Push,
        )
        // A blank or whitespace-only stored address counts as no wallet.
        val localAddress = wallet?.address?.trim()?.takeIf { it.isNotEmpty() }
            ?: run {
                logFastWake(diagnostics, wake, "fast_wake_ignored_no_wallet")
                return FastPushWakeIngestResult(true, false, "no_wallet")
            }
        // An unmapped network gives the same "no_wallet" result, but without a diagnostic entry.
        val walletNetwork = wallet?.network
            ?.let { directChatCoreNetwork(it) }
            ?: return FastPushWakeIngestResult(true, false, "no_wallet")
        // Any failure while resolving the receive route is treated like a missing route, so the
        // wake is reported as "not_for_wallet".
        val localFastRoute = runCatching {
            walletRepository.walletV2KasiaReceiveRoute(
                WalletKasiaReceiveBinding.fastControl(
                    wake.toWallet,
                    wake.fromWallet,
                    wake.routeAlias,
                ),
            )
        }.getOrNull()
        if (localFastRoute == null) {
            logFastWake(diagnostics, wake, "fast_wake_ignored_not_for_wallet")
            return FastPushWakeIngestResult(true, false, "not_for_wallet")
        }
        // Wakes authored by this wallet (or its receive route) are echoes of our own sends.
        if (
            wake.fromWallet.equals(localAddress, ignoreCase = true) ||
            wake.fromWallet.equals(localFastRoute.recipientAddress, ignoreCase = true)
        ) {
            logFastWake(diagnostics, wake, "fast_wake_ignored_self_authored")
            return FastPushWakeIngestResult(true, false, "self_authored")
        }
        // Direct invites are settled here before any trust check. Every branch returns, so an
        // invite wake never reaches the generic peer handling below.
        if (isDirectInviteFastWake(wake)) {
            if (!hasRequiredDirectInviteFastRawMetadata(wake)) {
                logFastWake(diagnostics, wake, "fast_wake_direct_invite_security_terminal")
                return FastPushWakeIngestResult(true, false, "direct_invite_security_terminal")
            }
            if (isRetryableDirectInviteFastDeferredWake(wake, localAddress, System.currentTimeMillis())) {
                logFastWake(diagnostics, wake, "fast_wake_direct_invite_retryable")
                return FastPushWakeIngestResult(true, false, "direct_invite_retryable")
            }
            // A null coordinator is treated as Retryable with stage CoordinatorUnavailable. It is
            // logged as "..._retryable_" plus that stage's wire value.
            val result = DirectInviteFastOwnerIngressCoordinator.create(
                appContext,
                database,
            )?.ingest(wake) ?: DirectInviteFastOwnerIngressResult.Retryable(
                DirectInviteFastOwnerIngressStage.CoordinatorUnavailable,
            )
            return when (result) {
                DirectInviteFastOwnerIngressResult.Completed -> {
                    logFastWake(diagnostics, wake, "fast_wake_direct_invite_completed")
                    FastPushWakeIngestResult(true, true, "direct_invite_completed")
                }
                // NotDirect maps to the same result as a security-terminal failure but writes no
                // diagnostic entry.
                DirectInviteFastOwnerIngressResult.NotDirect -> {
                    FastPushWakeIngestResult(true, false, "direct_invite_security_terminal")
                }
                is DirectInviteFastOwnerIngressResult.Retryable -> {
                    logFastWake(diagnostics, wake, "fast_wake_direct_invite_retryable_${result.stage.wireValue}")
                    FastPushWakeIngestResult(true, false, "direct_invite_retryable")
                }
                is DirectInviteFastOwnerIngressResult.SecurityTerminal -> {
                    logFastWake(diagnostics, wake, "fast_wake_direct_invite_security_terminal_${result.stage.wireValue}")
                    FastPushWakeIngestResult(true, false, "direct_invite_security_terminal")
                }
            }
        }
        val conversationId = conversationIdForAddress(wake.fromWallet)
        val conversationRepository = ConversationRepository(database)
        val trustedPeer = AlneMexPushPeerTrust.isTrustedPeer(database, wake.fromWallet)
        val addressOnlyContact = ContactRepository(database).getContact(wake.fromWallet)
            ?.takeIf { it.connectionKind == ContactConnectionKind.AddressOnly }
        val canProcessDeletedPeerContent = FastPushWakeTrustPolicy.canProcessDeletedPeerContent(
            wake.type,
            conversationRepository.isLocallyDeleted(conversationId, wake.fromWallet),
        )
        val canAttemptAddressOnlyCapabilityAck = FastPushWakeTrustPolicy.canAttemptAddressOnlyCapabilityAck(
            wake.type,
            wake.payloadKind,
            addressOnlyContact != null,
            AlneMexLocalTruthPolicy.isContactDeleted(database, wake.fromWallet),
        )
        val hasPendingOutgoingRequest = ContactRequestRepository(database).listForPeer(wake.fromWallet).any {
            ContactRequestDirection.canonical(it.direction) == ContactRequestDirection.Outgoing &&
                ContactRequestStatus.canonical(it.status) == ContactRequestStatus.Pending
        }
        val canProcessPendingOutgoingContactControl = FastPushWakeTrustPolicy.canProcessPendingOutgoingContactControl(
            wake.type,
            wake.payloadKind,
            hasPendingOutgoingRequest,
        )
        // The gate applies only when none of the four allowances holds. Group payloads and then
        // contact invite bootstraps are tried first, and a non-null result from either ends the
        // ingest. Only content types the policy lets us quarantine fall through.
        if (
            !trustedPeer &&
            !canProcessDeletedPeerContent &&
            !canProcessPendingOutgoingContactControl &&
            !canAttemptAddressOnlyCapabilityAck
        ) {
            // Only the legacy account-0 route may decrypt with the stored wallet key.
            ingestUntrustedFastGroupPayload(
                appContext,
                database,
                wake,
                localAddress,
                wallet?.privateKeyHex?.takeIf { localFastRoute.source == WalletKasiaReceiveKeySource.LegacyAccount0 },
                diagnostics,
            )?.let { return it }
            ingestUntrustedFastContactInviteBootstrap(
                appContext,
                database,
                wake,
                localAddress,
                wallet?.privateKeyHex?.takeIf { localFastRoute.source == WalletKasiaReceiveKeySource.LegacyAccount0 },
                diagnostics,
            )?.let { return it }
            if (!FastPushWakeTrustPolicy.canQuarantineUnknownPeerContent(wake.type, wake.payloadKind)) {
                logFastWake(diagnostics, wake, "fast_wake_ignored_unknown_peer")
                return FastPushWakeIngestResult(true, false, "unknown_peer")
            }
        }
        // Receipts are handled before the authority token is captured, so they never depend on
        // local authority being available.
        if (wake.type == "alnemex_fast_receipt_v1") {
            return ingestReceiptWake(wake, diagnostics, database)
        }
        // Like "not_fast" and AuthorityRejected, this path returns false as the first flag. Every
        // other exit returns true.
        val authorityToken = DirectChatLocalAuthorityRuntime.controller.captureCurrent(database, localAddress)
            ?: return FastPushWakeIngestResult(false, false, "inbound_authority_unavailable")
        if (wake.type == "alnemex_fast_ref_v1") {
            return ingestReferenceWake(
                appContext,
                wake,
                walletRepository,
                localAddress,
                referenceFetcher,
                diagnostics,
                database,
                walletNetwork,
                resolvedIdentityResolver,
                authorityToken,
            )
        }
        // A deferred envelope is reported separately from a missing one; neither case is processed
        // further.
        val inlineEnvelope = wake.inlineEnvelope
            ?: return FastPushWakeIngestResult(
                true,
                false,
                if (wake.inlineEnvelopeDeferred) "deferred_inline_envelope" else "missing_inline_envelope",
            )
        val envelope = runCatching {
            FastMessageEnvelope.fromJson(JSONObject(inlineEnvelope))
        }.getOrElse { error ->
            Log.w(tag, "Failed to parse Fast inline envelope id=${wake.fastMessageId}", error)
            logFastWake(diagnostics, wake, "fast_wake_invalid_inline_envelope")
            return FastPushWakeIngestResult(true, false, "invalid_inline_envelope")
        }
        // The wake header and the inline envelope must describe the same message. The id must
        // match exactly, while addresses and payload kind are compared case-insensitively, so a
        // wake cannot carry another message's envelope.
        if (
            envelope.fastMessageId != wake.fastMessageId ||
            !envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true) ||
            !envelope.toWallet.equals(wake.toWallet, ignoreCase = true) ||
            !envelope.payloadKind.equals(wake.payloadKind, ignoreCase = true)
        ) {
            logFastWake(diagnostics, wake, "fast_wake_envelope_mismatch")
            return FastPushWakeIngestResult(true, false, "envelope_mismatch")
        }
        // The proof is checked against the raw inline string as well as the parsed envelope. Only
        // Invalid stops here; weaker statuses are judged per recipient key source after
        // decryption.
        val senderProofStatus = fastSenderProofStatus(envelope, inlineEnvelope)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            logFastWake(diagnostics, wake, "fast_wake_sender_proof_invalid")
            return FastPushWakeIngestResult(true, false, "invalid_sender_proof")
        }
        val receivedAtMs = System.currentTimeMillis()
        val senderContext = AuthenticatedFastSenderContext.createAfterVerification(
            envelope,
            senderProofStatus,
            receivedAtMs,
        )
        // The envelope's route alias wins, and the wake's alias is used only when the envelope has
        // none.
        val decryption = DirectChatReceiveDecryptor.decrypt(
            walletRepository,
            KasiaPayload.payment(envelope.encrypted.ciphertext),
            WalletKasiaReceiveBinding.fast(
                envelope.toWallet,
                envelope.encrypted.keyId,
                envelope.fromWallet,
                envelope.routeAlias ?: wake.routeAlias,
            ),
            true,
        )
        if (decryption == null) {
            logFastWake(diagnostics, wake, "fast_wake_receive_binding_failed")
            return FastPushWakeIngestResult(true, false, "receive_binding_failed")
        }
        // The legacy account-0 route may decrypt without sender proof; every other recipient key
        // source needs a Valid proof, so an Unverified sender is accepted only on the legacy
        // route.
        if (
            decryption.decryption.recipient.source != WalletKasiaReceiveKeySource.LegacyAccount0 &&
            senderProofStatus != FastSenderProofStatus.Valid
        ) {
            logFastWake(diagnostics, wake, "fast_wake_sender_proof_required")
            return FastPushWakeIngestResult(true, false, "sender_proof_required")
        }
        val plaintext = decryption.plaintext
        // Address-only peers may only deliver capability acknowledgements.
        if (canAttemptAddressOnlyCapabilityAck) {
            // An ack also needs a sender context. A null or non-JSON plaintext counts as not an
            // ack, because the parse failure is caught.
            val isCapabilityAck = senderContext != null &&
                runCatching { JSONObject(plaintext).optString("type") }.getOrNull() == "alnemex_capability_ack_v1"
            if (!isCapabilityAck) {
                logFastWake(diagnostics, wake, "fast_wake_address_only_non_ack_dropped")
                return FastPushWakeIngestResult(true, false, "address_only_non_ack_dropped")
            }
        }
        // Dispatch order is group payload, then internal control, then direct message. The first
        // non-null result wins, so a plaintext is never materialized twice.
        val groupResult = materializeFastInlineGroupPayload(
            appContext,
            database,
            wake,
            localAddress,
            plaintext,
            receivedAtMs,
        )
        if (groupResult != null) {
            logFastWake(diagnostics, wake, "fast_wake_inline_group_$groupResult")
            return FastPushWakeIngestResult(true, true, groupResult)
        }
        val internalControlResult = applyFastInlineInternalControl(
            appContext,
            database,
            wake,
            conversationId,
            localAddress,
            plaintext,
            senderContext,
            authorityToken,
            receivedAtMs,
        )
        if (internalControlResult != null) {
            logFastWake(diagnostics, wake, "fast_wake_inline_internal_$internalControlResult")
            return fastInternalControlIngestResult(internalControlResult)
        }
        // Attachment drafts are built only for Reference delivery. Inline text goes straight to
        // the local text preview.
        val attachmentDraft = if (envelope.deliveryKind == FastMessageDeliveryKind.Reference) {
            FastReferenceLocalPreviewDecryptor.attachmentDraftForPlaintext(plaintext)
        } else {
            null
        }
        val previewText = attachmentDraft?.previewText
            ?: plaintext?.let { FastTextLocalPreview.localStorageTextForPayload(it) }
        val identityRoute = resolveInboundIdentityMaterializationRoute(
            resolvedIdentityResolver,
            wake.fromWallet,
            envelope.fromWallet,
            walletNetwork,
            receivedAtMs,
            plaintext,
        ) ?: return FastPushWakeIngestResult(true, false, "identity_route_rejected")
        val peerAddress = identityRoute.peerAddress
        val routeConversationId = identityRoute.conversationId
        // The identity route can attribute the message to a peer address other than the envelope
        // sender; that re-attribution is allowed only with a Valid sender proof.
        if (!peerAddress.equals(envelope.fromWallet, ignoreCase = true) && senderProofStatus != FastSenderProofStatus.Valid) {
            logFastWake(diagnostics, wake, "fast_wake_sender_proof_required_identity_continuity")
            return FastPushWakeIngestResult(true, false, "sender_proof_required")
        }
        // With no preview, the notification shows a fixed placeholder. The stored body falls back
        // to plaintext, then to an empty string.
        val request = FastInboundDirectMaterializationRequest(
            wake,
            envelope,
            routeConversationId,
            peerAddress,
            envelope.fromWallet,
            decryption.decryption.recipient.recipientAddress,
            localAddress,
            previewText,
            previewText ?: "Neue verschluesselte Nachricht empfangen. Vollstaendige Synchronisierung folgt.",
            previewText ?: plaintext ?: "",
            "alnemex/fast-inline",
            receivedAtMs,
            attachmentDraft?.metadata,
            isVisibleInboundFastActivityPayload(envelope.payloadKind, previewText),
        )
        return when (val result = materializeInboundDirectFast(appContext, database, authorityToken, request)) {
            FastInboundDirectMaterializationResult.AuthorityRejected -> {
                logFastWake(diagnostics, wake, "fast_wake_inline_retry_authority_unavailable")
                FastPushWakeIngestResult(false, false, "inbound_authority_unavailable")
            }
            FastInboundDirectMaterializationResult.DeletedPeerRequest -> {
                logFastWake(diagnostics, wake, "fast_wake_deleted_peer_reactivation_request")
                FastPushWakeIngestResult(true, true, "deleted_peer_reactivation_request")
            }
            FastInboundDirectMaterializationResult.UnknownPeerRequest -> {
                logFastWake(diagnostics, wake, "fast_wake_unknown_peer_contact_request")
                FastPushWakeIngestResult(true, true, "unknown_peer_contact_request")
            }
            is FastInboundDirectMaterializationResult.Stored -> {
                // The stored acknowledgement is sent only after materialization returned Stored,
                // using the authority the store step returned.
                acknowledgeInboundFastMessageStored(appContext, database, result.message, result.authority)
                logFastWake(diagnostics, wake, "fast_wake_inline_stored")
                FastPushWakeIngestResult(true, true, "stored")
            }
        }
    }

}
