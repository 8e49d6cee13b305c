/*
 * Decides what to do with one Fast push wake, delivered as a string map, and reports the outcome
 * as a FastPushWakeIngestResult with handled, stored and reason fields. `ingest` parses the wake,
 * requires a stored wallet and a local Fast receive route, and drops echoes of the wallet's own
 * sends. It then branches: direct invites go to an owner-ingress coordinator, senders that are not
 * trusted are limited to a few narrow paths, receipts update stored message state, reference wakes
 * fetch their envelope from the relay, and inline wakes use the envelope carried in the push.
 * Decrypted plaintext is tried first as a group payload, then as an internal control (avatar,
 * contact invite, delete, delete ack), and last stored as a direct message under a captured local
 * authority token, followed by a delivered receipt. Before decrypting, each envelope path rejects
 * an invalid sender proof and any envelope whose id, addresses or kind differ from the wake.
 */
package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.AlneMexRelayRuntimeSettings
import com.alnemex.android.chat.ChainDeleteAckTargetAuthority
import com.alnemex.android.chat.ChainDeleteAckTargetState
import com.alnemex.android.chat.ContactInviteLiveAcceptedResponseProof
import com.alnemex.android.chat.ContextualMessageLocalIngestor
import com.alnemex.android.chat.ConversationControlPayload
import com.alnemex.android.chat.DeterministicRouteBootstrapper
import com.alnemex.android.chat.DirectChatIdentityPayloadClassifier
import com.alnemex.android.chat.DirectChatReceiveDecryptor
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.chat.directChatCoreNetwork
import com.alnemex.android.chat.isDeleteTargetMedia
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.db.storeDeliveredEpochKeyIfActiveParent
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.storeDeliveredEpochKeyIfActiveParent
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.growth.DirectInviteFastOwnerIngressCoordinator
import com.alnemex.android.growth.DirectInviteFastOwnerIngressResult
import com.alnemex.android.growth.DirectInviteFastOwnerIngressStage
import com.alnemex.android.growth.hasRequiredDirectInviteFastRawMetadata
import com.alnemex.android.growth.isDirectInviteFastWake
import com.alnemex.android.growth.isRetryableDirectInviteFastDeferredWake
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.ContactInviteV2IngressGate
import com.alnemex.android.protocol.ContactRequestPayload
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContactRequestResponsePayload
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.protocol.ParsedAlneMexGroupEvent
import com.alnemex.android.push.AlneMexPeerActivitySignal
import com.alnemex.android.push.AlneMexPeerActivityStore
import com.alnemex.android.push.AlneMexPushPeerTrust
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.push.DeliveredMessageNotificationDismissal
import com.alnemex.android.push.DeliveredMessageNotificationIdentityPolicy
import com.alnemex.android.push.isVisibleInboundFastActivityPayload
import com.alnemex.android.wallet.DirectChatLocalAuthorityController
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.identity.InboundWalletIdentityDirectChatResolution
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRoutingPolicy
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRuntime
import com.alnemex.android.wallet.identity.WalletIdentityInboundDirectChatResolver
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Routes an inbound Fast push wake to its handler: receipts, reference wakes,
 * direct invites, group payloads, internal controls or inline direct messages.
 */
object FastPushWakeIngestor {
    private const val tag = "AlneMexFastWake"
    /**
     * Largest reference envelope accepted, in bytes (262144 = 256 × 1024). It is checked on the
     * fetched bytes before UTF-8 decoding and JSON parsing, so an oversized body is never parsed.
     */
    private const val maxFastReferenceEnvelopeBytes: Int = 262144

    /**
     * Result tags for avatar v2 capability acknowledgements (confirmed and revoked) that are
     * grouped as semantically accepted outcomes.
     */
    internal val semanticallyAcceptedCapabilityAckResults = setOf(
        "avatar_v2_capability_confirmed",
        "avatar_v2_capability_revoked",
    )

    /**
     * Entry point for one wake. Checks run in a fixed order: wallet and route, self-echo, direct
     * invite, trust gate, receipt, authority capture, then reference or inline handling. The
     * result is handled=false for non-Fast data, when the local direct-chat authority cannot be
     * captured or is rejected, and for some receipt outcomes. Most other early exits return
     * handled=true, stored=false and a reason tag. When supplied, the fetcher and resolver
     * arguments replace the relay fetcher and the push-surface identity resolver.
     */
    suspend fun ingest(
        context: Context,
        data: Map<String, String>,
        referenceFetcher: FastReferenceEnvelopeFetcher = RelayFastReferenceEnvelopeFetcher(),
        inboundIdentityResolver: WalletIdentityInboundDirectChatResolver? = null,
    ): FastPushWakeIngestResult {
        // A null parse means the map is not a Fast wake at all, so nothing is logged and handled
        // stays false.
        val wake = FastPushWakePayload.fromData(data)
            ?: return FastPushWakeIngestResult(false, false, "not_fast")
        val appContext = context.applicationContext
        // Relay settings are reloaded from the stored data-server settings before this wake does
        // any relay work, such as reference fetches, ack sends or registration refreshes.
        AlneMexRelayRuntimeSettings.reloadFrom(RelayDataServerSettingsStore(appContext))
        val database = AlneMexDatabaseProvider.get(appContext)
        val diagnostics = DiagnosticLogRepository(database)
        val walletRepository = WalletRepository(appContext)
        // The stored wallet may be absent. The address check below then turns that into a logged
        // no_wallet result.
        val wallet = walletRepository.loadStoredWallet()
        // With no resolver passed in, the wallet-identity runtime supplies the one bound to the
        // push address surface.
        val resolvedIdentityResolver = inboundIdentityResolver ?: WalletIdentityDirectChatRuntime.inboundResolver(
            appContext,
            WalletAddressSurface.Push,
        )
        // An address that is blank after trimming counts as no wallet.
        val localAddress = wallet?.address?.trim()?.takeIf { it.isNotEmpty() }
            ?: run {
                logFastWake(diagnostics, wake, "fast_wake_ignored_no_wallet")
                return FastPushWakeIngestResult(true, false, "no_wallet")
            }
        // If the wallet's network has no direct-chat core network mapping, the result is no_wallet
        // as well, but no diagnostic event is written.
        val walletNetwork = wallet?.network
            ?.let { directChatCoreNetwork(it) }
            ?: return FastPushWakeIngestResult(true, false, "no_wallet")
        // Any exception while deriving the Fast control receive route is treated like a missing
        // route. The binding is keyed by the wake's recipient, sender and route alias, so a wake
        // not addressed to one of this wallet's routes stops here as not_for_wallet.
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
        // Direct-invite wakes skip the trust gate. Missing raw metadata is final. A deferred wake
        // that is still retryable at the current time is reported as retryable without running the
        // coordinator.
        if (isDirectInviteFastWake(wake)) {
            if (!hasRequiredDirectInviteFastRawMetadata(wake)) {
                logFastWake(diagnostics, wake, "fast_wake_direct_invite_security_terminal")
                return FastPushWakeIngestResult(true, false, "direct_invite_security_terminal")
            }
            if (isRetryableDirectInviteFastDeferredWake(wake, localAddress, System.currentTimeMillis())) {
                logFastWake(diagnostics, wake, "fast_wake_direct_invite_retryable")
                return FastPushWakeIngestResult(true, false, "direct_invite_retryable")
            }
            // If the coordinator cannot be created, the outcome is Retryable with stage
            // CoordinatorUnavailable and is reported like any other retryable stage.
            val result = DirectInviteFastOwnerIngressCoordinator.create(
                appContext,
                database,
            )?.ingest(wake) ?: DirectInviteFastOwnerIngressResult.Retryable(
                DirectInviteFastOwnerIngressStage.CoordinatorUnavailable,
            )
            // Every coordinator outcome returns handled=true, and only Completed sets stored=true.
            // The stage's wire value is appended to the diagnostic event so that retry and
            // terminal causes can be told apart in the log.
            return when (result) {
                DirectInviteFastOwnerIngressResult.Completed -> {
                    logFastWake(diagnostics, wake, "fast_wake_direct_invite_completed")
                    FastPushWakeIngestResult(true, true, "direct_invite_completed")
                }
                // NotDirect is reported with the same reason as a security-terminal stage, but
                // writes no diagnostic event.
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
        // The conversation id is derived from the sender's wallet address alone. It is used by the
        // deleted-conversation check and later as the control conversation id.
        val conversationId = conversationIdForAddress(wake.fromWallet)
        val conversationRepository = ConversationRepository(database)
        val trustedPeer = AlneMexPushPeerTrust.isTrustedPeer(database, wake.fromWallet)
        // The contact is kept only when its connection kind is AddressOnly. The capability-ack
        // policy below needs to know only whether such a contact exists.
        val addressOnlyContact = ContactRepository(database).getContact(wake.fromWallet)
            ?.takeIf { it.connectionKind == ContactConnectionKind.AddressOnly }
        // Content from a peer whose conversation was deleted locally may still be processed for
        // some wake types. The policy decides this from the wake type and the deletion flag.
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
        // True when any stored request to this peer is outgoing and pending. Direction and status
        // are canonicalized first, so variant spellings still match.
        val hasPendingOutgoingRequest = ContactRequestRepository(database).listForPeer(wake.fromWallet).any {
            ContactRequestDirection.canonical(it.direction) == ContactRequestDirection.Outgoing &&
                ContactRequestStatus.canonical(it.status) == ContactRequestStatus.Pending
        }
        // Allows contact-control wakes from a peer we have asked to connect with, before that peer
        // is trusted.
        val canProcessPendingOutgoingContactControl = FastPushWakeTrustPolicy.canProcessPendingOutgoingContactControl(
            wake.type,
            wake.payloadKind,
            hasPendingOutgoingRequest,
        )
        // When none of the four allowances applies, the sender is unknown. Two narrow paths are
        // tried in order, group payload and then contact-invite bootstrap, and a non-null result
        // from either ends the wake. Otherwise only content kinds the policy lets us quarantine
        // fall through to the normal path, and the rest end as unknown_peer.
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
            // Reached only when the group attempt returned null, meaning the wake was not an
            // inline group event or could not be decrypted or parsed as one. The same legacy-key
            // restriction applies here.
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
        // Receipts are handled before the authority token is captured, so they never need that
        // token.
        if (wake.type == "alnemex_fast_receipt_v1") {
            return ingestReceiptWake(wake, diagnostics, database)
        }
        // Without a captured local authority no message is written, and the result is
        // handled=false with reason inbound_authority_unavailable.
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
        // An inline wake without an embedded envelope stops here. The reason says whether the push
        // marked the envelope as deferred or simply did not carry one.
        val inlineEnvelope = wake.inlineEnvelope
            ?: return FastPushWakeIngestResult(
                true,
                false,
                if (wake.inlineEnvelopeDeferred) "deferred_inline_envelope" else "missing_inline_envelope",
            )
        // A JSON or envelope parse failure is written both to the Android log and to the
        // diagnostic log.
        val envelope = runCatching {
            FastMessageEnvelope.fromJson(JSONObject(inlineEnvelope))
        }.getOrElse { error ->
            Log.w(tag, "Failed to parse Fast inline envelope id=${wake.fastMessageId}", error)
            logFastWake(diagnostics, wake, "fast_wake_invalid_inline_envelope")
            return FastPushWakeIngestResult(true, false, "invalid_inline_envelope")
        }
        // The envelope must describe the same message as the wake. The id must match exactly,
        // while sender, recipient and payload kind are compared case-insensitively.
        if (
            envelope.fastMessageId != wake.fastMessageId ||
            !envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true) ||
            !envelope.toWallet.equals(wake.toWallet, ignoreCase = true) ||
            !envelope.payloadKind.equals(wake.payloadKind, ignoreCase = true)
        ) {
            logFastWake(diagnostics, wake, "fast_wake_envelope_mismatch")
            return FastPushWakeIngestResult(true, false, "envelope_mismatch")
        }
        // Only an Invalid status stops the wake here. Any other non-Valid status continues, and
        // the key-source check after decryption decides whether a proof was needed.
        val senderProofStatus = fastSenderProofStatus(envelope, inlineEnvelope)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            logFastWake(diagnostics, wake, "fast_wake_sender_proof_invalid")
            return FastPushWakeIngestResult(true, false, "invalid_sender_proof")
        }
        val receivedAtMs = System.currentTimeMillis()
        // The authenticated sender context may be null. Later steps read a null context as having
        // no authenticated sender.
        val senderContext = AuthenticatedFastSenderContext.createAfterVerification(
            envelope,
            senderProofStatus,
            receivedAtMs,
        )
        // Decrypts with a Fast receive binding built from the envelope's recipient, key id and
        // sender. The route alias falls back to the wake's alias when the envelope has none. The
        // final true permits the Fast ciphertext wrapper, matching the named argument in the
        // reference path.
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
        // A message decrypted with a key other than the legacy account-0 key needs a Valid sender
        // proof. For example, a proof-less envelope decrypted by a modern route key ends as
        // sender_proof_required.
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
            // A capability ack is recognised only when an authenticated sender context exists and
            // the plaintext's JSON type field equals the ack type. Plaintext that is not valid
            // JSON counts as not an ack.
            val isCapabilityAck = senderContext != null &&
                runCatching { JSONObject(plaintext).optString("type") }.getOrNull() == "alnemex_capability_ack_v1"
            if (!isCapabilityAck) {
                logFastWake(diagnostics, wake, "fast_wake_address_only_non_ack_dropped")
                return FastPushWakeIngestResult(true, false, "address_only_non_ack_dropped")
            }
        }
        // Decrypted plaintext is tried as a group payload first. A non-null status means a group
        // payload was recognised and processed, so direct-message handling is skipped.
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
        // Internal controls are tried second. A null result means the plaintext is not one of the
        // controls handled here and will be stored as a direct message.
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
        // The control tag is mapped to a result by fastInternalControlIngestResult, which drops
        // only authority-unavailable and avatar-push-disabled outcomes.
        if (internalControlResult != null) {
            logFastWake(diagnostics, wake, "fast_wake_inline_internal_$internalControlResult")
            return fastInternalControlIngestResult(internalControlResult)
        }
        // An attachment draft is built only when the inline envelope declares reference delivery.
        // Other delivery kinds get a text preview only.
        val attachmentDraft = if (envelope.deliveryKind == FastMessageDeliveryKind.Reference) {
            FastReferenceLocalPreviewDecryptor.attachmentDraftForPlaintext(plaintext)
        } else {
            null
        }
        // The preview comes from the attachment draft when there is one, and otherwise from the
        // text preview extracted from the plaintext payload.
        val previewText = attachmentDraft?.previewText
            ?: plaintext?.let { FastTextLocalPreview.localStorageTextForPayload(it) }
        // A null route means the identity resolver rejected the sender. The wake ends as
        // identity_route_rejected, with no diagnostic event.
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
        // If the identity route moved the conversation to a peer other than the wire sender, the
        // message is materialized only with a Valid sender proof.
        if (!peerAddress.equals(envelope.fromWallet, ignoreCase = true) && senderProofStatus != FastSenderProofStatus.Valid) {
            logFastWake(diagnostics, wake, "fast_wake_sender_proof_required_identity_continuity")
            return FastPushWakeIngestResult(true, false, "sender_proof_required")
        }
        // Positional arguments, in order: wake, envelope, conversation id, peer, wire sender,
        // decrypting recipient address, local wallet, local preview, deleted-peer payload,
        // unknown-peer payload, payload type, receive time, attachment metadata, and whether this
        // counts as visible peer activity. The deleted-peer payload uses a fixed text when there
        // is no preview, and the unknown-peer payload falls back to the plaintext.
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
        // AuthorityRejected returns handled=false. Deleted-peer and unknown-peer requests count as
        // stored because they were written as requests. Only a Stored message triggers a delivered
        // receipt, which is bound to the authority returned with it.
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
                acknowledgeInboundFastMessageStored(appContext, database, result.message, result.authority)
                logFastWake(diagnostics, wake, "fast_wake_inline_stored")
                FastPushWakeIngestResult(true, true, "stored")
            }
        }
    }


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
        // Returns null, letting the caller fall through, for anything other than an inline
        // contact-invite wake routed to this wallet's contact-request inbox alias. It also returns
        // null when there is no stored wallet key or no inline envelope.
        if (wake.type != "alnemex_fast_inline_v1") return null
        if (!wake.payloadKind.equals("contact-invite", ignoreCase = true)) return null
        // The inbox alias is derived from the local wallet address. Both the wake's alias and the
        // envelope's alias must equal it.
        val inboxAlias = ContextualAliasPolicy.contactRequestInboxAlias(localWallet)
        if (!wake.routeAlias.equals(inboxAlias, ignoreCase = true)) return null
        val walletPrivateKeyHex = storedWalletPrivateKeyHex?.takeIf { it.isNotBlank() } ?: return null
        val envelopeJson = wake.inlineEnvelope ?: return null
        // Once the wake looks like an inbox invite, an unparseable envelope ends the wake instead
        // of returning null.
        val envelope = try {
            FastMessageEnvelope.fromJson(JSONObject(envelopeJson))
        } catch (error: Throwable) {
            Log.w("AlneMexFastWake", "Failed to parse Fast contact invite envelope id=${wake.fastMessageId}", error)
            diagnostics.logFastWake(wake, event = "fast_contact_invite_invalid_envelope")
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "contact_invite_invalid_envelope"
            )
        }
        val senderProofStatus = fastSenderProofStatus(envelope, envelopeJson)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            diagnostics.logFastWake(wake, event = "fast_contact_invite_sender_proof_invalid")
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "invalid_sender_proof"
            )
        }
        // This check compares the envelope's route alias with the inbox alias, where the other
        // paths compare payload kinds.
        if (envelope.fastMessageId != wake.fastMessageId ||
            !envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true) ||
            !envelope.toWallet.equals(wake.toWallet, ignoreCase = true) ||
            !envelope.routeAlias.equals(inboxAlias, ignoreCase = true)
        ) {
            diagnostics.logFastWake(wake, event = "fast_contact_invite_envelope_mismatch")
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "contact_invite_envelope_mismatch"
            )
        }

        // If decryption with the stored key fails, the result is null and the caller moves on to
        // its quarantine check.
        val decrypted = FastInlineLocalPreviewDecryptor.plaintextForEnvelope(
            envelope = envelope,
            privateKeyHex = walletPrivateKeyHex
        ) ?: return null
        // Only an open contact request is bootstrapped here. Other contact-request types, or
        // unparseable content, fall through.
        val payload = ContactRequestPayloadCodec.parse(decrypted)
        if (payload == null || payload.type != "contact_request_open_v1") return null
        // While the v2 contact-invite gate rejects this payload, the wake is consumed without
        // storing anything.
        if (shouldDropContactInviteV2(database = database, payload = payload)) {
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "contact_invite_feature_disabled"
            )
        }

        val conversationId = conversationIdForAddress(wake.fromWallet)
        // decryptPayload returns null because the content is passed in already decrypted.
        val ingestor = ContextualMessageLocalIngestor(
            appContext = context.applicationContext,
            contactRepository = ContactRepository(database),
            conversationRepository = ConversationRepository(database),
            messageRepository = MessageRepository(database),
            receiptRepository = MessageReceiptRepository(database),
            contactRequestRepository = ContactRequestRepository(database),
            contactRequestQuarantineRepository = ContactRequestQuarantineRepository(database),
            enqueueControlPayload = fastContactInviteControlEnqueuer(context, database),
            prepareLiveAcceptedResponse = fastLiveAcceptedResponsePreparer(context, database),
            decryptPayload = { null }
        )
        // The envelope digest counts as authenticated only when the sender proof is Valid, and the
        // update time is the envelope's own creation time.
        val ingested = ingestor.ingestFastContactInviteControl(
            content = decrypted,
            walletAddress = localWallet,
            peerAddress = wake.fromWallet,
            conversationId = conversationId,
            sourceTxId = wake.fastMessageId,
            updatedAtMillis = envelope.createdAtMillis,
            authenticatedEnvelopeDigest = if (senderProofStatus == FastSenderProofStatus.Valid) {
                envelope.senderProof?.unsignedEnvelopeSha256
            } else {
                null
            }
        )
        // When the ingestor does not accept the invite, the wake falls back to the caller's
        // quarantine check.
        if (!ingested) return null

        val walletRepository = WalletRepository(context.applicationContext, database)
        // After an accepted invite, the deterministic routes for the peer are persisted and a
        // push-registration refresh is forced. Only then is the bootstrap ack sent back.
        DeterministicRouteBootstrapper.persistForPeer(
            context = context,
            database = database,
            walletRepository = walletRepository,
            peerAddress = wake.fromWallet,
            source = "fast_contact_invite_bootstrap",
            markModernWhenUnsignaled = true,
            forceRegistrationRefresh = true
        )
        AlneMexPushRegistrationRefreshWorker.enqueue(
            context = context,
            reason = "fast_contact_invite_bootstrap",
            force = true
        )
        val now = System.currentTimeMillis()
        // Failures while sending the ack are only logged. The result still reports the invite as
        // ingested.
        sendFastContactInviteBootstrapAck(
            context = context,
            database = database,
            wake = wake,
            localWallet = localWallet,
            conversationId = conversationId,
            nowMillis = now,
            diagnostics = diagnostics
        )
        diagnostics.logFastWake(wake, event = "fast_contact_invite_bootstrap_ingested")
        return FastPushWakeIngestResult(
            handled = true,
            stored = true,
            reason = "contact_invite_bootstrap_ingested"
        )
    }


    private const val FastPayloadKindGroupEvent = "group-event"

    /**
     * Lets a sender that is not trusted deliver an inline group-event payload, decrypted with the
     * stored wallet key. Returns null when the wake is not an inline group event, there is no key
     * or envelope, or decryption or group parsing fails. Terminal results are returned for a bad
     * envelope, an invalid proof, a mismatch, or an event unrelated to this wallet.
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

        val privateKey = storedWalletPrivateKeyHex?.takeIf { it.isNotBlank() } ?: return null
        val envelopeJson = wake.inlineEnvelope ?: return null
        val envelope = runCatching { FastMessageEnvelope.fromJson(JSONObject(envelopeJson)) }
            .getOrElse { error ->
                Log.w("AlneMexFastWake", "Failed to parse Fast group envelope id=${wake.fastMessageId}", error)
                diagnostics.logFastWake(wake, "fast_group_payload_invalid_envelope")
                return FastPushWakeIngestResult(
                    handled = true,
                    stored = false,
                    reason = "group_payload_invalid_envelope",
                )
            }

        val senderProofStatus = fastSenderProofStatus(envelope, envelopeJson)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            diagnostics.logFastWake(wake, "fast_group_payload_sender_proof_invalid")
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "invalid_sender_proof",
            )
        }

        if (
            envelope.fastMessageId != wake.fastMessageId ||
            !envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true) ||
            !envelope.toWallet.equals(wake.toWallet, ignoreCase = true) ||
            !envelope.payloadKind.equals(wake.payloadKind, ignoreCase = true)
        ) {
            diagnostics.logFastWake(wake, "fast_group_payload_envelope_mismatch")
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "group_payload_envelope_mismatch",
            )
        }

        val plaintext = FastInlineLocalPreviewDecryptor.plaintextForEnvelope(envelope, privateKey)
            ?: return null
        val payload = AlneMexGroupPayload.parseOrNull(plaintext) ?: return null
        // The event must name this wallet as target, actor, creator or participant. Otherwise it
        // is consumed as not_for_wallet.
        if (!payload.isRelevantToWallet(localWallet)) {
            diagnostics.logFastWake(wake, "fast_group_payload_ignored_not_for_wallet")
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "group_payload_not_for_wallet",
            )
        }

        // The status is null only if the plaintext fails group parsing, so stored reflects parsing
        // and not novelty. A duplicate or rejected event still reports stored=true with reason
        // group_payload_duplicate_or_rejected.
        val status = materializeFastInlineGroupPayload(
            context = context,
            database = database,
            wake = wake,
            walletAddress = localWallet,
            plaintext = plaintext,
            nowMillis = System.currentTimeMillis(),
        )
        diagnostics.logFastWake(wake, "fast_wake_untrusted_group_${status ?: "ignored"}")
        return FastPushWakeIngestResult(
            handled = true,
            stored = status != null,
            reason = status ?: "group_payload_ignored",
        )
    }

    /**
     * Sends the bootstrap ack control back to the inviting peer as a contact control. The payload
     * carries each field under both camelCase and snake_case keys. A conversation entity is built
     * on the fly with the peer as its address and the current time as both timestamps.
     */
    private suspend fun sendFastContactInviteBootstrapAck(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        localWallet: String,
        conversationId: String,
        nowMillis: Long,
        diagnostics: DiagnosticLogRepository,
    ) {
        val plaintext = JSONObject()
            .put("type", "fast_contact_invite_bootstrap_ack")
            .put("targetTxId", wake.fastMessageId)
            .put("target_tx_id", wake.fastMessageId)
            .put("actorAddress", localWallet)
            .put("actor_address", localWallet)
            .put("acknowledgedAt", nowMillis)
            .put("acknowledged_at", nowMillis)
            .toString()
        // Any exception from building the repository or sending is caught. On success the number
        // of targets reached is logged; on failure a WARN entry keeps the first 48 chars of the
        // id, 32 of the peer and 160 of the error.
        runCatching {
            val appContext = context.applicationContext
            val walletRepository = WalletRepository(appContext, database)
            FastContactInviteBootstrapUseCase(walletRepository).sendContactControl(
                ConversationEntity(
                    conversationId,
                    wake.fromWallet,
                    null,
                    nowMillis,
                    nowMillis,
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
                category = "fast_push",
                event = "fast_contact_invite_bootstrap_ack_failed",
                conversationId = conversationId,
                details = "target=${wake.fastMessageId.take(48)}; peer=${wake.fromWallet.take(32)}; error=${error.message.orEmpty().take(160)}",
            )
        }
    }


    private const val TAG = "AlneMexFastWake"

    /**
     * Handles a wake whose envelope is stored on the relay. The steps are: validate the ref, fetch
     * it, check its size, parse it, match it to the wake, check the proof, decrypt, resolve the
     * identity route, and materialize the message. Each failure before materialization ends with
     * handled=true and stored=false. Only rejected authority returns handled=false.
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
        // A missing ref becomes an empty string, which the guard then judges. Any exception from
        // the guard ends the wake as invalid_envelope_ref before anything is fetched.
        val envelopeRef = try {
            FastReferenceEnvelopeRefGuard.requireSafeEnvelopeRef(wake.envelopeRef.orEmpty())
        } catch (error: Throwable) {
            Log.w(TAG, "Invalid Fast reference envelope_ref id=${wake.fastMessageId}", error)
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_invalid_envelope_ref",
            )
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "invalid_envelope_ref",
            )
        }

        // A fetch error, such as a network failure, is reported as handled with reason
        // reference_fetch_failed.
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
                stored = false,
                reason = "reference_fetch_failed",
            )
        }

        // Reference envelopes are limited to 256 KiB.
        if (envelopeBytes.isEmpty() || envelopeBytes.size > maxFastReferenceEnvelopeBytes) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_envelope_size_rejected",
            )
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "reference_envelope_size_rejected",
            )
        }

        // The same decoded text is parsed and later passed to proof verification, so the signature
        // is checked against the exact bytes that were fetched.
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
                stored = false,
                reason = "invalid_reference_envelope",
            )
        }

        // The fetched envelope must declare reference delivery and agree with the wake before its
        // sender proof is verified.
        if (!referenceEnvelopeMatchesWake(envelope = envelope, wake = wake, wakeEnvelopeRef = envelopeRef)) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_envelope_mismatch",
            )
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "reference_envelope_mismatch",
            )
        }

        val senderProofStatus = fastSenderProofStatus(envelope, envelopeJson)
        if (senderProofStatus == FastSenderProofStatus.Invalid) {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_sender_proof_invalid",
            )
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "invalid_sender_proof",
            )
        }

        val receivedAt = System.currentTimeMillis()
        val payload = KasiaPayload.payment(envelope.encrypted.ciphertext)
        val decryption = DirectChatReceiveDecryptor.decrypt(
            walletRepository = walletRepository,
            payload = payload,
            binding = WalletKasiaReceiveBinding.fast(
                expectedRecipientAddress = envelope.toWallet,
                expectedKeyId = envelope.encrypted.keyId,
                senderAddress = envelope.fromWallet,
                routeAlias = envelope.routeAlias ?: wake.routeAlias,
            ),
            allowsFastCiphertextWrapper = true,
        ) ?: run {
            diagnostics.logFastWake(
                wake = wake,
                event = "fast_wake_reference_receive_binding_failed",
            )
            return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "receive_binding_failed",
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
                stored = false,
                reason = "sender_proof_required",
            )
        }

        // Reference delivery is already confirmed, so the attachment draft is taken straight from
        // the decrypted plaintext.
        val previewDraft = FastReferenceLocalPreviewDecryptor.attachmentDraftForPlaintext(decryption.plaintext)
        // The stored copy carries the validated ref from the wake. This also covers a fetched
        // envelope that left out its own ref, which the match check allows.
        val inlineEnvelope = envelope.copy(
            envelopeRef = envelopeRef,
        )
        // Same identity-route rule as the inline path. A route that moves the conversation to
        // another peer needs a Valid proof.
        val inboundContinuity = resolveInboundIdentityMaterializationRoute(
            resolver = identityResolver,
            legacyPeerAddress = wake.fromWallet,
            wireSenderAddress = envelope.fromWallet,
            walletNetwork = walletNetwork,
            nowMillis = receivedAt,
            plaintext = decryption.plaintext,
        )
            ?: return FastPushWakeIngestResult(
                handled = true,
                stored = false,
                reason = "identity_route_rejected",
            )
        val materializationPeer = inboundContinuity.peerAddress
        val inboundConversationId = inboundContinuity.conversationId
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
                stored = false,
                reason = "sender_proof_required",
            )
        }
        // The receiver is the address of the route whose key decrypted the message, which can
        // differ from the wallet's main address.
        val inboundRecipientWallet = decryption.decryption.recipient.recipientAddress
        val result = materializeInboundDirectFast(
            context = context,
            database = database,
            expectedAuthority = inboundOwnerAuthority,
            request = FastInboundDirectMaterializationRequest(
                wake = wake,
                envelope = inlineEnvelope,
                conversationId = inboundConversationId,
                peerAddress = materializationPeer,
                senderAddress = envelope.fromWallet,
                receiverAddress = inboundRecipientWallet,
                localWalletAddress = localWallet,
                localPreviewText = previewDraft?.previewText,
                deletedPeerPayload = previewDraft?.previewText
                    ?: "Neue verschluesselte Nachricht empfangen. Vollstaendige Synchronisierung folgt.",
                unknownPeerPayload = previewDraft?.previewText ?: decryption.plaintext.orEmpty(),
                payloadType = "alnemex/fast-reference",
                receivedAtMillis = receivedAt,
                attachmentMetadata = previewDraft?.metadata,
                recordsVisiblePeerActivity = isVisibleInboundFastActivityPayload(
                    payloadKind = inlineEnvelope.payloadKind,
                    localPreviewText = previewDraft?.previewText,
                ),
            ),
        )
        // The Stored case does not return. It sends the delivered receipt and then falls through
        // to the shared stored log and result below.
        when (result) {
            FastInboundDirectMaterializationResult.AuthorityRejected -> {
                diagnostics.logFastWake(
                    wake = wake,
                    event = "fast_wake_reference_retry_authority_unavailable",
                )
                return FastPushWakeIngestResult(
                    handled = false,
                    stored = false,
                    reason = "inbound_authority_unavailable",
                )
            }
            FastInboundDirectMaterializationResult.DeletedPeerRequest -> {
                diagnostics.logFastWake(
                    wake = wake,
                    event = "fast_wake_deleted_peer_reactivation_request",
                )
                return FastPushWakeIngestResult(
                    handled = true,
                    stored = true,
                    reason = "deleted_peer_reactivation_request",
                )
            }
            FastInboundDirectMaterializationResult.UnknownPeerRequest -> {
                diagnostics.logFastWake(
                    wake = wake,
                    event = "fast_wake_unknown_peer_contact_request",
                )
                return FastPushWakeIngestResult(
                    handled = true,
                    stored = true,
                    reason = "unknown_peer_contact_request",
                )
            }
            is FastInboundDirectMaterializationResult.Stored -> {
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
            stored = true,
            reason = "stored",
        )
    }

    private suspend fun ingestReceiptWake(
        wake: FastPushWakePayload,
        diagnostics: DiagnosticLogRepository,
        database: AlneMexDatabase,
    ): FastPushWakeIngestResult {
        // The state is trimmed and lowercased with Locale.US before it is compared with the wire
        // values. For example, " READ " maps to Read, while an absent or unknown state ends as
        // invalid_receipt_state.
        val state = when (wake.receiptState?.trim()?.lowercase(Locale.US)) {
            FastReceiptState.Delivered.wireValue -> FastReceiptState.Delivered
            FastReceiptState.Read.wireValue -> FastReceiptState.Read
            else -> {
                logFastWake(diagnostics, wake, "fast_receipt_ignored_invalid_state")
                return FastPushWakeIngestResult(true, false, "invalid_receipt_state")
            }
        }
        val now = System.currentTimeMillis()
        // The timestamp policy can end the wake before any lookup, with its own diagnostic event
        // and result.
        FastReceiptTimestampPolicy.terminalDecision(wake, now)?.let { terminal ->
            logFastWake(diagnostics, wake, terminal.diagnosticEvent)
            return terminal.ingestResult()
        }

        val repository = FastMessageRepository(database)
        // A receipt for a known message must pass the target policy against the stored row before
        // that row is changed.
        val localMessage = repository.getByFastMessageId(wake.fastMessageId)
        if (localMessage != null) {
            if (!FastReceiptTargetPolicy.isAuthorized(wake, localMessage)) {
                logFastWake(diagnostics, wake, "fast_receipt_terminal_target_mismatch")
                return FastPushWakeIngestResult(true, false, "receipt_target_mismatch")
            }
            // The returned count encodes the outcome: below zero means the authority was
            // unavailable, above zero means applied, and zero means already applied. The same
            // count picks both the result and the diagnostic event.
            val changed = FastReceiptUseCase(repository).applyRemoteReceipt(
                fastMessageId = wake.fastMessageId,
                state = state,
                atMillis = wake.createdAtMillis,
            )
            val result = fastReceiptMutationIngestResult(state, changed)
            logFastWake(
                logs = diagnostics,
                wake = wake,
                event = when {
                    changed < 0 -> "fast_receipt_retry_authority_${state.wireValue}"
                    changed > 0 -> "fast_receipt_applied_${state.wireValue}"
                    else -> "fast_receipt_already_applied_${state.wireValue}"
                },
            )
            return result
        }

        // Receipts for ids with no local message are handed to the orphan policy, which supplies
        // both the event and the result.
        val decision = FastOrphanReceiptPolicy.decision(wake, now)
        logFastWake(diagnostics, wake, decision.diagnosticEvent)
        return decision.ingestResult()
    }

    /**
     * Returns a lambda that captures this context and database, so the ingestor can prepare a live
     * accepted response later.
     */
    private fun fastLiveAcceptedResponsePreparer(
        context: Context,
        database: AlneMexDatabase,
    ): suspend (ConversationControlPayload) -> ContactInviteLiveAcceptedResponseProof {
        return { payload -> prepareFastLiveAcceptedResponse(payload, database, context) }
    }

    /**
     * Returns a lambda that the ingestor calls to enqueue outgoing contact-invite control
     * payloads.
     */
    private fun fastContactInviteControlEnqueuer(
        context: Context,
        database: AlneMexDatabase,
    ): suspend (ConversationControlPayload) -> Unit {
        return { payload -> enqueueFastContactInviteControl(payload, context, database) }
    }

    /**
     * Sends the delivered receipt for a freshly stored message, bound to the authority returned
     * with that message. A retry outbox is supplied, and any failure is only written to the
     * Android log.
     */
    private suspend fun acknowledgeInboundFastMessageStored(
        context: Context,
        database: AlneMexDatabase,
        message: FastMessageEntity,
        expectedAuthority: FastObservedReadAuthority,
    ) {
        val repository = FastMessageRepository(database)
        runCatching {
            FastReceiptUseCase(
                localStore = repository,
                retryStore = FastReceiptRetryOutbox(context.applicationContext),
            ).acknowledgeStored(message, expectedAuthority)
        }.onFailure { failure ->
            Log.w(TAG, "Failed to send Fast delivered receipt id=${message.fastMessageId}", failure)
        }
    }

    /**
     * Overload used by the group path. It looks the message up by id and does nothing when there
     * is no local row, then acknowledges without an authority.
     */
    private suspend fun acknowledgeInboundFastMessageStored(
        context: Context,
        database: AlneMexDatabase,
        fastMessageId: String,
    ) {
        val repository = FastMessageRepository(database)
        val message = repository.getByFastMessageId(fastMessageId) ?: return
        runCatching {
            FastReceiptUseCase(
                localStore = repository,
                retryStore = FastReceiptRetryOutbox(context.applicationContext),
            ).acknowledgeStored(message)
        }.onFailure { failure ->
            Log.w(TAG, "Failed to send Fast delivered receipt id=$fastMessageId", failure)
        }
    }



    /**
     * Chooses the peer and conversation under which an inbound direct message is stored. Unless
     * the payload kind allows recipient rotation, the legacy sender address is used unchanged.
     * Otherwise the resolver may map the wire sender to another peer, and the conversation id is
     * recomputed from that peer.
     */
    internal suspend fun resolveInboundIdentityMaterializationRoute(
        resolver: WalletIdentityInboundDirectChatResolver,
        legacyPeerAddress: String,
        wireSenderAddress: String,
        walletNetwork: CoreNetwork,
        nowMillis: Long,
        plaintext: String?,
    ): FastInboundIdentityMaterializationRoute? {
        // Plaintext that is missing or cannot be parsed as a chat payload gets the legacy route
        // instead of a rejection.
        val payload: ParsedAlneMexChatPayload? =
            plaintext?.let { runCatching { AlneMexChatPayload.parse(it) }.getOrNull() }
        // Only payloads whose kind allows recipient rotation go through the identity resolver.
        if (payload == null ||
            !WalletIdentityDirectChatRoutingPolicy.allowsRecipientRotation(
                DirectChatIdentityPayloadClassifier.classify(payload),
            )
        ) {
            return FastInboundIdentityMaterializationRoute(
                legacyPeerAddress,
                conversationIdForAddress(legacyPeerAddress),
            )
        }
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other resolver
        // error rejects the route and logs only the exception's class name.
        val resolution: InboundWalletIdentityDirectChatResolution = try {
            resolver.resolve(legacyPeerAddress, wireSenderAddress, walletNetwork, nowMillis)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Inbound Fast identity route rejected reason=" + e.javaClass.simpleName)
            return null
        }
        return FastInboundIdentityMaterializationRoute(
            resolution.peerAddress,
            conversationIdForAddress(resolution.peerAddress),
        )
    }

    /**
     * Stores an inbound direct Fast message inside the per-peer operation scope for the request's
     * peer. The default authority controller is the shared runtime one. The optional hook runs
     * before that scope is entered.
     */
    internal suspend fun materializeInboundDirectFast(
        context: Context,
        database: AlneMexDatabase,
        expectedAuthority: DirectChatLocalAuthorityToken,
        request: FastInboundDirectMaterializationRequest,
        authorityController: DirectChatLocalAuthorityController = DirectChatLocalAuthorityRuntime.controller,
        beforePeerOperationForTesting: (suspend () -> Unit)? = null,
    ): FastInboundDirectMaterializationResult {
        beforePeerOperationForTesting?.invoke()
        // The per-peer scope wraps the authority-pinned store of the message.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(request.peerAddress) {
            materializeInboundDirectFastWithAuthority(authorityController, database, expectedAuthority, request, context)
        }
    }

    /**
     * Records a message from a peer whose contact was deleted: an inbound reactivation request
     * keyed by the Fast message id, then a quarantine entry holding the payload. Both the peer and
     * the sender default to the wake's sender.
     */
    internal suspend fun materializeDeletedContactReactivation(
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        conversationId: String,
        peerAddress: String = wake.fromWallet,
        senderAddress: String = wake.fromWallet,
        payload: String,
        payloadType: String,
        createdAtMillis: Long,
        nowMillis: Long,
    ) {
        val repository = ContactRequestRepository(database)
        repository.upsertDeletedContactReactivationRequest(
            peerAddress,
            wake.toWallet,
            wake.fastMessageId,
            createdAtMillis,
            nowMillis,
        )
        val quarantine = ContactRequestQuarantineRepository(database)
        quarantine.append(
            peerAddress = peerAddress,
            conversationId = conversationId,
            senderAddress = senderAddress,
            txId = wake.fastMessageId,
            payload = payload,
            payloadType = payloadType,
            direction = "inbound",
            createdAtMillis = createdAtMillis,
            nowMillis = nowMillis,
        )
    }


    // Applies an internal control payload carried inline by a fast wake push
    // (avatar controls, contact invites, deletes and delete acks). Returns an
    // outcome tag, or null when the payload is not handled here.
    private suspend fun applyFastInlineInternalControl(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        conversationId: String,
        walletAddress: String,
        parsedText: String,
        senderContext: AuthenticatedFastSenderContext?,
        directChatOperationToken: DirectChatLocalAuthorityToken,
        nowMs: Long,
    ): String? {
        // Plaintext that does not parse as a chat payload, or is not of kind Internal, yields
        // null, and the caller then stores it as a direct message.
        val parsed = runCatching { AlneMexChatPayload.parse(parsedText) }.getOrNull() ?: return null
        if (parsed.kind != AlneMexChatPayloadKind.Internal) return null
        // The raw JSON is read separately because the avatar type and the actor fields are taken
        // straight from it.
        val root = runCatching { JSONObject(parsedText) }.getOrNull() ?: return null
        val rawType = root.optString("type")
        // Avatar controls need an authenticated sender whose id, payload kind "internal", sender
        // and recipient all match the wake. Otherwise the tag is avatar_v2_sender_proof_required,
        // which still counts as handled.
        if (isProfileAvatarV2FastRoutedControlType(rawType)) {
            val sender = senderContext
            if (
                sender == null ||
                sender.fastMessageId != wake.fastMessageId ||
                sender.payloadKind != "internal" ||
                !sender.wireSenderAddress.equals(wake.fromWallet, ignoreCase = true) ||
                !sender.wireRecipientAddress.equals(wake.toWallet, ignoreCase = true)
            ) return "avatar_v2_sender_proof_required"
            // The peer is taken from the stored conversation and not from the wake, then trimmed
            // and lowercased. It is used as the key for the peer operation.
            val peerAddress = database.conversationDao().get(conversationId)?.peerAddress
                ?.trim()?.lowercase(Locale.US) ?: return "avatar_v2_conversation_missing"
            // Avatar controls run inside the peer operation keyed by the normalized address. Only
            // "alnemex_capability_ack_v1" sets acceptedOnly.
            return DirectChatPeerAuthorityRuntime.withPeerOperation(
                peerAddress,
            ) {
                fastInlineInternalControlBlock(
                    database = database,
                    conversationId = conversationId,
                    stablePeer = peerAddress,
                    inboundOwnerAuthority = directChatOperationToken,
                    context = context,
                    wake = wake,
                    plaintext = parsedText,
                    authenticated = sender,
                    isAvatarV2CapabilityAck = rawType == "alnemex_capability_ack_v1",
                    rawJson = root,
                    walletAddress = walletAddress,
                )
            }
        }
        // Types are compared after trimming and lowercasing. A payload without a type is not an
        // internal control handled here.
        val type = parsed.type?.trim()?.lowercase(Locale.US) ?: return null
        // The target id is lowercased too, and a blank target becomes null.
        val targetTxId = parsed.targetTxId?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)

        // A bootstrap ack from the peer repeats the route persistence and forced registration
        // refresh done on the inviting side. The two positional trues match
        // markModernWhenUnsignaled and forceRegistrationRefresh in the named call above.
        if (type == "fast_contact_invite_bootstrap_ack") {
            if (!FastContactInviteBootstrapAckGate.shouldDrop()) {
                DeterministicRouteBootstrapper.persistForPeer(
                    context = context,
                    database = database,
                    walletRepository = WalletRepository(context.applicationContext, database),
                    peerAddress = wake.fromWallet,
                    source = "fast_contact_invite_bootstrap_ack",
                    true,
                    true,
                )
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context,
                    reason = "fast_contact_invite_bootstrap_ack",
                    force = true,
                )
                return "contact_invite_bootstrap_ack_received"
            }
            return "contact_invite_feature_disabled"
        }
        val messageRepository = FastMessageRepository(database)
        // Contact-request controls are passed to the contextual ingestor. An unparseable payload
        // returns null.
        if (ContactRequestPayloadCodec.isContactRequestType(type)) {
            val payload = ContactRequestPayloadCodec.parse(parsedText) ?: return null
            if (shouldDropContactInviteV2(database, payload)) return "contact_invite_feature_disabled"
            // A signed envelope digest is passed on only when the authenticated sender context
            // matches this wake's id, sender and recipient, and both it and the wake carry payload
            // kind "internal". Otherwise the ingestor gets null.
            val parseProof = senderContext?.takeIf {
                it.fastMessageId == wake.fastMessageId &&
                    it.payloadKind == "internal" &&
                    it.wireSenderAddress.equals(wake.fromWallet, ignoreCase = true) &&
                    it.wireRecipientAddress.equals(wake.toWallet, ignoreCase = true) &&
                    it.payloadKind == wake.payloadKind
            }?.signedEnvelopeDigest
            // The update time here is the receive time, where the bootstrap path uses the
            // envelope's creation time.
            val ingested = ContextualMessageLocalIngestor(
                appContext = context.applicationContext,
                contactRepository = ContactRepository(database),
                conversationRepository = ConversationRepository(database),
                messageRepository = MessageRepository(database),
                receiptRepository = MessageReceiptRepository(database),
                contactRequestRepository = ContactRequestRepository(database),
                contactRequestQuarantineRepository = ContactRequestQuarantineRepository(database),
                enqueueControlPayload = fastContactInviteControlEnqueuer(context, database),
                prepareLiveAcceptedResponse = fastLiveAcceptedResponsePreparer(context, database),
                decryptPayload = { null },
            ).ingestFastContactInviteControl(
                content = parsedText,
                walletAddress = walletAddress,
                peerAddress = wake.fromWallet,
                conversationId = conversationId,
                sourceTxId = wake.fastMessageId,
                updatedAtMillis = nowMs,
                authenticatedEnvelopeDigest = parseProof,
            )
            if (ingested) {
                val appContext = context.applicationContext
                DeterministicRouteBootstrapper.persistForPeer(
                    context = context,
                    database = database,
                    walletRepository = WalletRepository(appContext, database),
                    peerAddress = wake.fromWallet,
                    source = "fast_contact_invite_control",
                    true,
                    true,
                )
                // An accepted response gets its own refresh reason so that it can be told apart
                // from other contact controls.
                val acceptedResponse = payload is ContactRequestResponsePayload &&
                    ContactRequestStatus.canonical(payload.status) == ContactRequestStatus.Accepted
                AlneMexPushRegistrationRefreshWorker.enqueue(
                    context,
                    reason = if (acceptedResponse) {
                        "fast_contact_request_response_accepted"
                    } else {
                        "fast_contact_invite_control"
                    },
                    force = true,
                )
                return "contact_invite_ingested"
            }
            // A control the ingestor did not accept returns null, so the caller goes on to store
            // the plaintext as a direct message.
            return null
        }
        // Delete-for-everyone from the peer. The target must be a known Fast message. The actor is
        // read from actorAddress and then actor_address, and the actor policy checks it against
        // the sender, the active wallet, the conversation and the target.
        if (type == "msg_delete_v1" || type == "message_delete_v1") {
            val target = targetTxId ?: return "delete_missing_target"
            val message = messageRepository.getByFastMessageId(target) ?: return "delete_missing_target"
            val authorizedActor = FastDeleteActorPolicy.isAuthorized(
                actorAddress = root.optString("actorAddress").ifBlank { root.optString("actor_address") },
                controlSenderAddress = wake.fromWallet,
                activeWalletAddress = walletAddress,
                controlConversationId = conversationId,
                target = message,
            )
            val currentState = message.payloadKind.trim().lowercase(Locale.US)
            // A message already in delete-pending or delete-confirmed state is rejected. An
            // earlier delete-received is handled again and reported as idempotent.
            if (!authorizedActor || currentState == "delete-pending" || currentState == "delete-confirmed") return "delete_rejected"
            val duplicate = currentState == "delete-received"
            // A message counts as media when its kind is one of the media kinds. Otherwise the
            // repository decides.
            val deleteIsMedia = if (isFastMediaPayloadKind(message.payloadKind)) true else {
                messageRepository.isMediaMessage(message.fastMessageId)
            }
            // A mutation that changed no rows gives delete_authority_unavailable, which
            // fastInternalControlIngestResult turns into handled=false.
            if (!fastDeleteMutationWasDurable(
                    messageRepository.markDeleteForEveryoneReceived(message.fastMessageId, deleteIsMedia),
                )) return "delete_authority_unavailable"
            DeliveredMessageNotificationDismissal.dismiss(
                context = context,
                identity = DeliveredMessageNotificationIdentityPolicy.directKey(
                    message.fastMessageId,
                ),
            )
            // The delete ack names the target and this wallet as actor under both key styles and
            // is sent as inline text. A failed send is only logged, and the delete still counts as
            // received.
            val ack = JSONObject()
                .put("type", "msg_delete_ack_v1")
                .put("targetTxId", message.fastMessageId)
                .put("target_tx_id", message.fastMessageId)
                .put("actorAddress", walletAddress)
                .put("actor_address", walletAddress)
                .put("acknowledgedAt", nowMs)
                .put("acknowledged_at", nowMs)
                .toString()
            runCatching {
                FastTextSendUseCase(
                    walletRepository = WalletRepository(context.applicationContext),
                    database = database,
                ).sendInlineText(
                    conversation = ConversationEntity(
                        conversationId,
                        wake.fromWallet,
                        null,
                        nowMs,
                        nowMs,
                    ),
                    payload = ack,
                    useCommunicationIdentity = false,
                )
            }.onFailure {
                Log.w("AlneMexFastWake", "Failed to send Fast delete ack id=${message.fastMessageId}", it)
            }
            return if (duplicate) "delete_received_idempotent" else "delete_received"
        }
        // Delete ack for a delete this wallet sent. If no Fast message exists, the target is
        // looked up as a chain message, which the chain ack authority checks before it is
        // confirmed.
        if (type == "msg_delete_ack_v1" || type == "message_delete_ack_v1") {
            val target = targetTxId ?: return "delete_ack_missing_target"
            val actor = root.optString("actorAddress").ifBlank { root.optString("actor_address") }
            val message = messageRepository.getByFastMessageId(target)
            if (message == null) {
                val legacyRepository = MessageRepository(database)
                val chainMessage = legacyRepository.getByTxId(target) ?: return "delete_ack_missing_target"
                // A null authorization means rejected, and an already confirmed target is
                // idempotent. Otherwise the confirm must change at least one row.
                val legacyTargetState = ChainDeleteAckTargetAuthority.authorize(
                    targetTxId = target,
                    actorAddress = actor,
                    authenticatedPeerAddress = wake.fromWallet,
                    activeWalletAddress = walletAddress,
                    controlConversationId = conversationId,
                    chainMessage,
                    true,
                ) ?: return "delete_ack_rejected"
                if (legacyTargetState == ChainDeleteAckTargetState.Confirmed) return "delete_ack_received_idempotent"
                if (legacyRepository.markDeleteForEveryoneConfirmed(
                        txId = target,
                        conversationId = conversationId,
                        senderAddress = walletAddress,
                        isMedia = isDeleteTargetMedia(chainMessage),
                        createdAtMillis = chainMessage.createdAtMillis,
                    ) <= 0) return "delete_ack_authority_unavailable"
                return "delete_ack_received"
            }
            // Operator precedence makes this "not authorized, or state neither delete-pending nor
            // delete-confirmed". For example, an authorized ack for a message still in normal
            // state is rejected.
            val state = message.payloadKind.trim().lowercase(Locale.US)
            if (!FastDeleteActorPolicy.isAckAuthorized(
                    actorAddress = actor,
                    controlSenderAddress = wake.fromWallet,
                    activeWalletAddress = walletAddress,
                    controlConversationId = conversationId,
                    target = message,
                ) ||
                state != "delete-pending" && state != "delete-confirmed"
            ) return "delete_ack_rejected"
            val duplicate = state == "delete-confirmed"
            val isMedia = messageRepository.isMediaMessage(message.fastMessageId)

            val mutation = messageRepository.markDeleteForEveryoneConfirmed(
                fastMessageId = message.fastMessageId,
                isMedia = isMedia,
            )
            // A duplicate ack stays idempotent even when the repeated mutation changed no rows. A
            // first ack that changed nothing is reported as authority unavailable.
            if (!fastDeleteMutationWasDurable(mutation) && !duplicate) return "delete_ack_authority_unavailable"
            return if (duplicate) "delete_ack_received_idempotent" else "delete_ack_received"
        }
        return null
    }

    /**
     * Applies a decrypted group payload and returns a status tag, or null when the plaintext is
     * not a group payload. The event time comes from the payload, falling back to the wake's time.
     * An epoch key is stored only for a newly ingested event. Message events record peer activity,
     * and the delivered receipt is sent in every case.
     */
    private suspend fun materializeFastInlineGroupPayload(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        walletAddress: String,
        plaintext: String,
        nowMillis: Long,
    ): String? {
        val payload = AlneMexGroupPayload.parseOrNull(plaintext) ?: return null
        val eventCreatedAtMillis = payload.createdAtMillis ?: wake.createdAtMillis
        val ingested = GroupRepository(database).ingestEvent(
            payload,
            walletAddress,
            wake.fromWallet,
            wake.fastMessageId,
            eventCreatedAtMillis,
        )
        // Short-circuits, so a duplicate or rejected event never stores a delivered epoch key.
        val deliveredEpochKeyStored = ingested &&
            storeDeliveredEpochKeyIfPresent(
                database = database,
                plaintext = plaintext,
                groupId = payload.groupId,
                walletAddress = walletAddress,
                eventCreatedAtMillis = eventCreatedAtMillis,
                nowMillis = nowMillis,
            )
        if (ingested && payload.isMessage) {
            AlneMexPeerActivityStore(context).record(
                walletAddress,
                payload.actorAddress ?: wake.fromWallet,
                eventCreatedAtMillis,
                AlneMexPeerActivitySignal.VisibleInboundFastMessage,
            )
        }
        // Acknowledged whether or not the event was newly stored.
        acknowledgeInboundFastMessageStored(
            context = context,
            database = database,
            fastMessageId = wake.fastMessageId,
        )
        // The Groups Fast Feed bootstrap runs only for a group invite whose epoch key was stored
        // just now.
        if (shouldBootstrapGroupsFastFeedAfterDirectGroupPayload(payload.type, deliveredEpochKeyStored)) {
            bootstrapGroupsFastFeedAfterDirectInvite(context, database, wake, payload.groupId)
        }
        return if (ingested) "group_payload_ingested" else "group_payload_duplicate_or_rejected"
    }

    /**
     * Example: type " Group_Invite_v1 " with a stored key gives true. The same type without a
     * stored key, or any other type, gives false.
     */
    internal fun shouldBootstrapGroupsFastFeedAfterDirectGroupPayload(
        eventType: String,
        deliveredEpochKeyStored: Boolean,
    ): Boolean = deliveredEpochKeyStored && eventType.trim().equals("group_invite_v1", ignoreCase = true)


    /**
     * Runs two separate steps, FCM registration refresh and then a one-attempt sync of the invited
     * group, each in its own runCatching. A failure in the first does not stop the second. The
     * logged event names the skip reason, or else registered, not_registered or synced.
     */
    private suspend fun bootstrapGroupsFastFeedAfterDirectInvite(
        context: Context,
        database: AlneMexDatabase,
        wake: FastPushWakePayload,
        groupId: String,
    ) {
        val appContext = context.applicationContext
        val logs = DiagnosticLogRepository(database)
        runCatching {
            val registration = GroupsFastFeedRuntime.refreshFcmRegistration(appContext)
            logFastWake(
                logs,
                wake,
                "fast_group_feed_registration_${registration.skippedReason ?: if (registration.registered) "registered" else "not_registered"}",
            )
        }.onFailure { error ->
            Log.w("AlneMexFastWake", "Failed to refresh Groups Fast Feed registration after direct invite group=$groupId", error)
            logFastWake(logs, wake, "fast_group_feed_registration_failed")
        }
        runCatching {
            val sync = GroupsFastFeedRuntime.syncVisibleGroup(
                context = appContext,
                groupId = groupId,
                reason = "fast_group_invite_materialized",
                burstAttempts = 1,
            )
            logFastWake(
                logs,
                wake,
                "fast_group_feed_bootstrap_${sync.skippedReason ?: sync.summary.skippedReason ?: "synced"}",
            )
        }.onFailure { error ->
            Log.w("AlneMexFastWake", "Failed to bootstrap Groups Fast Feed after direct invite group=$groupId", error)
            logFastWake(logs, wake, "fast_group_feed_bootstrap_failed")
        }
    }

    /**
     * Reads a delivered epoch key from the raw payload JSON, under camelCase or snake_case keys.
     * It returns false when there is no key or when a non-blank target address names another
     * wallet. The epoch id defaults to "epoch_1" and the membership version to 1, and a
     * non-numeric version also reads as 1.
     */
    private suspend fun storeDeliveredEpochKeyIfPresent(
        database: AlneMexDatabase,
        plaintext: String,
        groupId: String,
        walletAddress: String,
        eventCreatedAtMillis: Long,
        nowMillis: Long,
    ): Boolean {
        val obj = runCatching { JSONObject(plaintext) }.getOrNull() ?: return false
        val epochKeyBase64Url = obj.cleanDeliveredString("epochKeyBase64Url")
            ?: obj.cleanDeliveredString("epoch_key_base64_url")
            ?: return false
        val targetWallet = obj.cleanDeliveredString("targetAddress")
            ?: obj.cleanDeliveredString("target_address")
        if (!targetWallet.isNullOrBlank() && !targetWallet.equals(walletAddress, ignoreCase = true)) {
            return false
        }
        val epochId = obj.cleanDeliveredString("epochId")
            ?: obj.cleanDeliveredString("epoch_id")
            ?: "epoch_1"
        val membershipVersion = when {
            obj.has("membershipVersion") -> obj.optInt("membershipVersion", 1)
            obj.has("membership_version") -> obj.optInt("membership_version", 1)
            else -> 1
        }
        val groupRepository = GroupRepository(database)
        // The repository decides whether to store the key, given the event time. The key's own
        // creation time is set to now.
        return groupRepository.storeDeliveredEpochKeyIfActiveParent(
            AlneMexGroupsV2EpochKey(
            groupId = groupId,
            epochId = epochId,
            membershipVersion = membershipVersion,
            keyBase64Url = epochKeyBase64Url,
                createdAtMillis = nowMillis,
            ),
            eventCreatedAtMillis = eventCreatedAtMillis,
            nowMillis = nowMillis,
        )
    }

    /**
     * Returns null for a field that is absent, JSON null or blank after trimming. The isNull check
     * keeps a JSON null from being read through optString.
     */
    private fun JSONObject.cleanDeliveredString(name: String): String? {
        return if (has(name) && !isNull(name)) {
            optString(name).trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }
    }

    /**
     * Kinds are matched after trimming and lowercasing, so "Image " counts as media.
     */
    private fun isFastMediaPayloadKind(payloadKind: String): Boolean {
        return when (payloadKind.trim().lowercase(Locale.US)) {
            "image", "video", "audio", "file", "pdf" -> true
            else -> false
        }
    }

    /**
     * Verifies the envelope's sender proof against the exact envelope JSON text, using the native
     * Schnorr check over raw UTF-8.
     */
    private fun fastSenderProofStatus(
        envelope: FastMessageEnvelope,
        signedEnvelopeJson: String,
    ) = FastSenderProofContract.verificationStatus(
        envelope = envelope,
        envelopeJson = signedEnvelopeJson,
        verifyRawUtf8 = { publicKeyHex, message, signatureHex ->
            NativeAlneMexCore.verifyRawUtf8Schnorr(publicKeyHex, message, signatureHex)
        },
    )

    /**
     * A fetched envelope matches only if it declares reference delivery and agrees with the wake's
     * id, addresses and payload kind. An envelope with no ref of its own is accepted. A ref it
     * does carry must equal the wake's ref exactly after trimming, including case.
     */
    private fun referenceEnvelopeMatchesWake(
        envelope: FastMessageEnvelope,
        wake: FastPushWakePayload,
        wakeEnvelopeRef: String?,
    ): Boolean {
        if (envelope.deliveryKind != FastMessageDeliveryKind.Reference) return false
        if (envelope.fastMessageId != wake.fastMessageId) return false
        if (!envelope.fromWallet.equals(wake.fromWallet, ignoreCase = true)) return false
        if (!envelope.toWallet.equals(wake.toWallet, ignoreCase = true)) return false
        if (!envelope.payloadKind.equals(wake.payloadKind, ignoreCase = true)) return false
        val envelopeRef = envelope.envelopeRef?.trim()?.takeIf { it.isNotEmpty() }
        return envelopeRef == null || envelopeRef == wakeEnvelopeRef
    }

    // Stable peer conversation id: first 24 hex chars of SHA-256 over the normalized address.
    private fun conversationIdForAddress(address: String): String {
        // Example: the 32-byte digest gives 64 hex characters, and keeping 24 makes an id of
        // "peer_" plus 24 characters. Addresses differing only in case or surrounding spaces get
        // the same id.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.trim().lowercase(Locale.US).toByteArray(Charsets.UTF_8))
        return "peer_" + digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    /**
     * Every entry is INFO in category fast_push. The id is cut to 48 characters and the sender to
     * 32, and the type and payload kind are included in full.
     */
    private suspend fun logFastWake(
        logs: DiagnosticLogRepository,
        wake: FastPushWakePayload,
        event: String,
    ) {
        logs.log(
            level = "INFO",
            category = "fast_push",
            event = event,
            details = "type=${wake.type}; fastMessageId=${wake.fastMessageId.take(48)}; from=${wake.fromWallet.take(32)}; payloadKind=${wake.payloadKind}",
        )
    }

    /**
     * The extension has the same JVM signature as the three-argument function above, so it needs
     * its own JVM name.
     */
    @JvmName("logFastWakeTo")
    private suspend fun DiagnosticLogRepository.logFastWake(wake: FastPushWakePayload, event: String) =
        logFastWake(this, wake, event)

}

internal const val fastAvatarPushDisabledReason = "avatar_v2_push_disabled"

internal const val fastReceiptTargetMismatchReason = "receipt_target_mismatch"

/**
 * No invite is dropped while the v2 contact gate is enabled. Otherwise, payloads that need no
 * stored provenance are decided directly. The rest are decided together with the provenance of the
 * stored request found through the payload's correlation key, which is null when there is no key
 * or no stored match.
 */
private suspend fun shouldDropContactInviteV2(
    database: AlneMexDatabase,
    payload: ContactRequestPayload,
): Boolean {
    if (ContactInviteV2IngressGate.contactEnabled()) return false
    if (!ContactInviteV2IngressGate.requiresStoredProvenanceLookup(payload)) {
        return ContactInviteV2IngressGate.shouldDrop(payload, false)
    }

    val contactRequestRepository = ContactRequestRepository(database)
    // Without a correlation key there is no stored request to look up.
    val existing = ContactInviteV2IngressGate.correlationRequestKey(payload)?.let {
        contactRequestRepository.getWithInviteV2Provenance(it)
    }
    return ContactInviteV2IngressGate.shouldDrop(
        payload,
        false,
        contactRequestRepository.storedIngressProvenance(existing),
    )
}

/**
 * Only the two authority-unavailable delete tags and the avatar-push-disabled tag give
 * handled=false and stored=false. Every other tag, including "delete_rejected" and
 * "avatar_v2_sender_proof_required", reports handled=true and stored=true.
 */
internal fun fastInternalControlIngestResult(reason: String): FastPushWakeIngestResult {
    val dropped =
        reason == "delete_authority_unavailable" ||
            reason == "delete_ack_authority_unavailable" ||
            reason == fastAvatarPushDisabledReason
    return FastPushWakeIngestResult(
        handled = !dropped,
        stored = !dropped,
        reason = reason,
    )
}

/**
 * The four raw types handled by the avatar v2 routed-control path, which needs an authenticated
 * sender.
 */
internal fun isProfileAvatarV2FastRoutedControlType(rawType: String): Boolean =
    when (rawType) {
        "profile_avatar_hint_v2",
        "profile_avatar_request_v2",
        "profile_avatar_response_v2",
        "alnemex_capability_ack_v1",
        -> true
        else -> false
    }

/**
 * Reads sentAt only when it is an integral JSON number, widened to Long. Strings, decimals, JSON
 * null and values of zero or less give null. For example, 1.5, "123" and 0 all give null.
 */
internal fun JSONObject.strictFastCapabilityAckSentAt(): Long? {
    if (!has("sentAt") || isNull("sentAt")) return null
    val sentAt =
        when (val value = get("sentAt")) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    return sentAt?.takeIf { it > 0L }
}

/**
 * Maps the receipt mutation count to a result. For example, -1 on Read gives handled=false with
 * reason "receipt_read_authority_unavailable", 2 gives "receipt_read", and 0 gives
 * "receipt_read_already_applied".
 */
internal fun fastReceiptMutationIngestResult(
    state: FastReceiptState,
    changed: Int,
): FastPushWakeIngestResult = when {
    changed < 0 ->
        FastPushWakeIngestResult(
            handled = false,
            stored = false,
            reason = "receipt_${state.wireValue}_authority_unavailable",
        )
    changed > 0 ->
        FastPushWakeIngestResult(
            handled = true,
            stored = true,
            reason = "receipt_${state.wireValue}",
        )
    else ->
        FastPushWakeIngestResult(
            handled = true,
            stored = true,
            reason = "receipt_${state.wireValue}_already_applied",
        )
}

/**
 * A delete mutation counts as durable only if it changed at least one row.
 */
internal fun fastDeleteMutationWasDurable(changed: Int): Boolean =
    changed > 0

/**
 * The wallet address is trimmed, and a blank address matches nothing. The event is relevant when
 * the wallet equals, ignoring case, the target, actor, creator or any participant.
 */
internal fun ParsedAlneMexGroupEvent.isRelevantToWallet(walletAddress: String): Boolean {
    val wallet = walletAddress.trim()
    if (wallet.isEmpty()) return false
    if (targetAddress.equals(wallet, ignoreCase = true)) return true
    if (actorAddress.equals(wallet, ignoreCase = true)) return true
    if (createdBy.equals(wallet, ignoreCase = true)) return true
    return participants.any { it.equals(wallet, ignoreCase = true) }
}
