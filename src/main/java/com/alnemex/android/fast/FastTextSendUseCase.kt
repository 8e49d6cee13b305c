/*
 * Sends one inline payload to a direct-chat peer over Fast Push, and builds delete-acknowledgement
 * payloads. Control flows from the public entry points into sendInlinePayloadForExpectedOwner,
 * which re-reads the conversation inside the peer operation. It then checks wallet and owner
 * authority and runs the capability bootstrap hook. Under a process-owned send authority it
 * resolves the recipient and route, encrypts, and optionally signs the envelope. Local persistence
 * and transport are handed to FastSendUseCase, and transient avatar controls are cleaned up from
 * the local store afterwards.
 */
package com.alnemex.android.fast

import com.alnemex.android.backup.AlneMexAvatarV2FastBackupExclusionStore
import com.alnemex.android.chat.DirectChatIdentityPayloadClassifier
import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.chat.directChatCoreNetwork
import com.alnemex.android.chat.messageDeleteAckWalletMatches
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressSurface
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.identity.WalletIdentityDirectChatRoutingPolicy
import com.alnemex.android.wallet.identity.WalletIdentityOutboundDirectChatResolver
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Default inline TTL: seven days. */
private const val defaultFastInlineTtlMillis = 604_800_000L
private const val maxFastLocalPreviewLength = 4096

/** Internal control types treated as transient profile-avatar controls. */
private val avatarAuthenticatedInternalControlTypes = setOf(
    "profile_avatar_hint_v2",
    "profile_avatar_request_v2",
    "profile_avatar_response_v2",
)

/** Whether the payload is an internal profile-avatar V2 or capability-ack control message. */
internal fun isProfileAvatarV2TransientControl(
    payloadKind: String,
    payload: String,
): Boolean {
    // Only internal payloads can be avatar controls; any other kind returns false before the
    // payload is parsed.
    if (payloadKind != "internal") return false
    // A payload that is not a JSON object makes the constructor throw, and runCatching turns that
    // into false instead of an exception.
    val control = runCatching { JSONObject(payload) }.getOrNull() ?: return false
    // optString yields an empty string when "type" is absent, which matches no set entry, so a
    // JSON object without a type is not a control.
    return control.optString("type").let { type ->
        type in avatarAuthenticatedInternalControlTypes || type == "alnemex_capability_ack_v1"
    }
}

/**
 * Builds the delete-acknowledgement payload, writing each field in both
 * camelCase and snake_case.
 */
internal fun fastMessageDeleteAckPayload(
    targetTxId: String,
    actorAddress: String,
    acknowledgedAtMillis: Long,
): String {
    // Example: " AbC1 " becomes "abc1", so the target id is compared case-insensitively
    // downstream; a blank id throws IllegalArgumentException.
    val normalizedTarget = targetTxId.trim().lowercase(Locale.ROOT)
    require(normalizedTarget.isNotEmpty()) { "Ziel-Transaktion fehlt." }
    // The actor address is only trimmed, not lowercased, so its original case is kept in the
    // payload.
    val normalizedActor = actorAddress.trim()
    require(normalizedActor.isNotEmpty()) { "ACK-Wallet fehlt." }
    // Both key spellings carry identical values, so a reader using either naming convention sees
    // the same target, actor and timestamp.
    return JSONObject()
        .put("type", "msg_delete_ack_v1")
        .put("targetTxId", normalizedTarget)
        .put("target_tx_id", normalizedTarget)
        .put("actorAddress", normalizedActor)
        .put("actor_address", normalizedActor)
        .put("acknowledgedAt", acknowledgedAtMillis)
        .put("acknowledged_at", acknowledgedAtMillis)
        .toString()
}


/**
 * The constructor parameters are injected collaborators: the clock, the feature switch, the
 * encryption function and the transport can be replaced. A null identity resolver turns off
 * communication-identity routing. The default bootstrap hook reports Skipped without doing any
 * work.
 */
class FastTextSendUseCase(
    internal val walletRepository: WalletRepository,
    private val database: AlneMexDatabase,
    private val transport: FastPushTransport = FastPushClient(),
    internal val encryptPayload: suspend (String, String) -> com.alnemex.android.core.NativeKasiaEncryptedMessage = { publicKeyHex, message ->
        NativeAlneMexCore.encryptKasiaUtf8(publicKeyHex, message)
    },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val fastEnabled: () -> Boolean = { FastPushOutboundPolicy.allowed },
    private val identityOutboundDirectChatResolver: WalletIdentityOutboundDirectChatResolver? = null,
    private val beforeUserPayload: suspend (ConversationEntity, FastLocalFinalizationAuthority) -> FastDirectAuxiliaryCapabilityBootstrapResult =
        { _, _ ->
            FastDirectAuxiliaryCapabilityBootstrapResult(FastDirectAuxiliaryCapabilityBootstrapOutcome.Skipped)
        },
) {
    // One repository instance is shared by every send from this use case and by each per-send
    // FastSendUseCase built below.
    private val fastMessages = FastMessageRepository(database)

    // The payload kind and the stored preview are both derived from the raw payload. A payload
    // that fails to parse is passed on as null to payloadKindForParsedPayload, so it still sends
    // under whatever kind that returns.
    suspend fun sendInlineText(
        conversation: ConversationEntity,
        payload: String,
        useCommunicationIdentity: Boolean = false,
        updateConversationActivity: Boolean = true,
        onLocallyPersisted: () -> Unit = {},
    ): FastSendResult {
        // Parse failures are swallowed here; this parse only chooses the kind, and the payload
        // itself is sent unchanged.
        val parsedPayload = runCatching {
            AlneMexChatPayload.parse(payload.trim())
        }.getOrNull()
        return sendInlinePayload(
            conversation = conversation,
            payload = payload,
            payloadKind = FastTextLocalPreview.payloadKindForParsedPayload(parsedPayload),
            localPreviewText = FastTextLocalPreview.localStorageTextForPayload(payload),
            useCommunicationIdentity = useCommunicationIdentity,
            updateConversationActivity = updateConversationActivity,
            onLocallyPersisted = onLocallyPersisted,
        )
    }

    // The public entry point never supplies an expected owner, so the owner-triple check in the
    // locked path is skipped for these callers.
    suspend fun sendInlinePayload(
        conversation: ConversationEntity,
        payload: String,
        payloadKind: String = "text",
        localPreviewText: String? = FastTextLocalPreview.previewForPayload(payload),
        useCommunicationIdentity: Boolean = false,
        updateConversationActivity: Boolean = true,
        expectedWalletAddress: String? = null,
        semanticDedupeKey: String? = null,
        blockedByFastMessageId: String? = null,
        requiredConnectedPeerAddress: String? = conversation.peerAddress,
        capabilityAdvertisementInstanceId: String? = null,
        onLocallyPersisted: () -> Unit = {},
    ): FastSendResult = sendInlinePayloadForExpectedOwner(
        conversation = conversation,
        payload = payload,
        payloadKind = payloadKind,
        localPreviewText = localPreviewText,
        useCommunicationIdentity = useCommunicationIdentity,
        updateConversationActivity = updateConversationActivity,
        expectedWalletAddress = expectedWalletAddress,
        expectedOwner = null,
        semanticDedupeKey = semanticDedupeKey,
        blockedByFastMessageId = blockedByFastMessageId,
        requiredConnectedPeerAddress = requiredConnectedPeerAddress,
        capabilityAdvertisementInstanceId = capabilityAdvertisementInstanceId,
        onLocallyPersisted = onLocallyPersisted,
    )

    internal suspend fun sendInlinePayloadForExpectedOwner(
        conversation: ConversationEntity,
        payload: String,
        payloadKind: String = "text",
        localPreviewText: String? = FastTextLocalPreview.previewForPayload(payload),
        useCommunicationIdentity: Boolean = false,
        updateConversationActivity: Boolean = true,
        expectedWalletAddress: String? = null,
        expectedOwner: ProcessOwnedSendExpectedOwner? = null,
        semanticDedupeKey: String? = null,
        blockedByFastMessageId: String? = null,
        requiredConnectedPeerAddress: String? = conversation.peerAddress,
        capabilityAdvertisementInstanceId: String? = null,
        onLocallyPersisted: () -> Unit = {},
    ): FastSendResult {
        // Example: a stored peer " Peer:AB " becomes "peer:ab", and this normalized form keys the
        // peer operation and every later comparison. A blank peer throws before anything is
        // touched.
        val canonicalPeer = conversation.peerAddress.trim().lowercase(Locale.ROOT)
        require(canonicalPeer.isNotEmpty()) { "Fast peer authority is missing" }
        // A blank required peer is treated as absent. A non-blank one must equal the
        // conversation's own peer after the same normalization, so it cannot redirect the send to
        // another peer.
        val requiredPeer = requiredConnectedPeerAddress
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
        require(requiredPeer == null || requiredPeer == canonicalPeer) {
            "Fast peer authority must use the stable conversation peer"
        }
        // The conversation re-read, all checks, encryption and the hand-off below run inside the
        // peer operation keyed by the canonical peer.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(canonicalPeer) {
            // The caller's entity may be stale, so the row is re-read by id, and a missing row
            // rejects the send.
            val freshConversation = database.conversationDao().get(conversation.id)
                ?: throw FastLocalAuthorityRejectedException("fast_text_conversation_missing")
            // Rejects the send if the row's peer changed since the caller read it, or if local
            // truth marks the conversation deleted for this peer.
            if (freshConversation.peerAddress.trim().lowercase(Locale.ROOT) != canonicalPeer ||
                AlneMexLocalTruthPolicy.isConversationDeleted(
                    database = database,
                    conversationId = freshConversation.id,
                    peerAddress = canonicalPeer,
                )
            ) {
                throw FastLocalAuthorityRejectedException("fast_text_peer_authority")
            }
            // Only the freshly read conversation and the normalized required peer are passed on,
            // never the caller's originals.
            sendInlinePayloadForExpectedOwnerPeerLocked(
                conversation = freshConversation,
                payload = payload,
                payloadKind = payloadKind,
                localPreviewText = localPreviewText,
                useCommunicationIdentity = useCommunicationIdentity,
                updateConversationActivity = updateConversationActivity,
                expectedWalletAddress = expectedWalletAddress,
                expectedOwner = expectedOwner,
                semanticDedupeKey = semanticDedupeKey,
                blockedByFastMessageId = blockedByFastMessageId,
                requiredConnectedPeerAddress = requiredPeer,
                capabilityAdvertisementInstanceId = capabilityAdvertisementInstanceId,
                onLocallyPersisted = onLocallyPersisted,
            )
        }
    }

    // Each guard either throws or lets the send continue, and the order is fixed. Cheap local
    // checks come first, then wallet and owner authority, then the bootstrap hook. Envelope
    // preparation happens under the send authority, and the hand-off to FastSendUseCase comes
    // last.
    private suspend fun sendInlinePayloadForExpectedOwnerPeerLocked(
        conversation: ConversationEntity,
        payload: String,
        payloadKind: String,
        localPreviewText: String?,
        useCommunicationIdentity: Boolean,
        updateConversationActivity: Boolean,
        expectedWalletAddress: String?,
        expectedOwner: ProcessOwnedSendExpectedOwner?,
        semanticDedupeKey: String?,
        blockedByFastMessageId: String?,
        requiredConnectedPeerAddress: String?,
        capabilityAdvertisementInstanceId: String?,
        onLocallyPersisted: () -> Unit,
    ): FastSendResult {
        // The feature switch is read at send time, inside the peer operation; when it is off the
        // send fails with IllegalArgumentException.
        require(fastEnabled()) { "Fast Push is disabled" }
        require(payload.trim().isNotBlank()) { "Nachricht fehlt." }
        // A missing stored wallet throws IllegalStateException after the IO load returns.
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: error("Wallet fehlt.")
        // A blank expected wallet counts as none; otherwise the current wallet must match it,
        // which lets a delete ack fail if the wallet changed.
        val expectedWallet = expectedWalletAddress?.trim()?.takeIf { it.isNotEmpty() }
        if (expectedWallet != null &&
            !messageDeleteAckWalletMatches(
                expectedWalletAddress = expectedWallet,
                currentWalletAddress = wallet.address,
            )
        ) {
            throw FastLocalAuthorityRejectedException("send_inline_expected_wallet")
        }
        // Captures the finalization authority for the current wallet once. The same authority is
        // later compared against the send authority and passed to sendEncrypted as
        // expectedAuthority.
        val finalizationAuthority = fastMessages.captureFinalizationAuthority(
            ownerAddressHint = wallet.address,
            expectedAuthority = null,
        ) ?: throw FastLocalAuthorityRejectedException("fast_text_capture")
        // All three fields must match the caller's expected owner; any one differing rejects with
        // the process-owned exception type rather than the local-authority one.
        if (expectedOwner != null &&
            (
                finalizationAuthority.ownerAddress != expectedOwner.walletAddress ||
                    finalizationAuthority.walletBindingHash != expectedOwner.walletBindingHash ||
                    finalizationAuthority.walletRevision != expectedOwner.walletRevision
                )
        ) {
            throw ProcessOwnedSendAuthorityRejectedException("fast_text_expected_owner")
        }
        // Internal payloads never invoke the bootstrap hook; only non-internal payloads run
        // beforeUserPayload with the conversation and captured authority.
        val directBootstrap = if (payloadKind == "internal") {
            FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.Skipped,
            )
        } else {
            beforeUserPayload(conversation, finalizationAuthority)
        }
        // Called for both the skipped and the real result, before any send authority is acquired.
        directBootstrap.requireUserPayloadMayProceed()
        // use closes the authority when the block ends, so only the prepared envelope and flag
        // leave it. The persistence and transport below run after it is closed.
        val prepared = ProcessOwnedSendAuthority.acquire(database, wallet.address).use { authority ->
            authority.requireExpectedOwner(
                ProcessOwnedSendExpectedOwner(
                    walletAddress = finalizationAuthority.ownerAddress,
                    walletBindingHash = finalizationAuthority.walletBindingHash,
                    walletRevision = finalizationAuthority.walletRevision,
                ),
                "fast_text_after_bootstrap_owner",
            )
            // Re-checks owner and currency after the bootstrap hook, because that hook may have
            // run for some time or sent its own messages.
            authority.requireCurrent("fast_text_after_bootstrap")

            val parsedPayload = runCatching {
                AlneMexChatPayload.parse(payload.trim())
            }.getOrNull()
            // Uses the trimmed payload, so surrounding whitespace cannot hide a control's JSON
            // type.
            val transientAvatarControl = isProfileAvatarV2TransientControl(payloadKind, payload.trim())
            val communicationResolver = identityOutboundDirectChatResolver
            // A payload class exists only when identity routing was requested, a resolver is
            // configured and the payload parsed; otherwise resolution is skipped.
            val payloadClass = parsedPayload?.takeIf {
                useCommunicationIdentity && communicationResolver != null
            }?.let(DirectChatIdentityPayloadClassifier::classify)
            // The resolver is consulted only when the routing policy allows recipient rotation for
            // this payload class.
            val communicationResolution =
                if (communicationResolver != null && payloadClass != null &&
                    WalletIdentityDirectChatRoutingPolicy.allowsOutboundRecipientRotation(payloadClass)
                ) {
                    communicationResolver.resolve(
                        legacyPeerAddress = conversation.peerAddress,
                        network = directChatCoreNetwork(wallet.network),
                    )
                } else {
                    null
                }
            // A resolution on any surface other than Push throws instead of being silently
            // ignored.
            if (communicationResolution != null &&
                communicationResolution.surface != WalletAddressSurface.Push
            ) {
                error("Wallet V2 Fast resolver surface mismatch")
            }
            // Only ContactCurrent bindings change the recipient; any other mode falls back to the
            // conversation's legacy peer address.
            val communicationContract = communicationResolution
                ?.takeIf { it.mode == WalletIdentitySurfaceBindingMode.ContactCurrent }
            val recipientAddress = communicationContract?.wireRecipientAddress
                ?: conversation.peerAddress
            val normalizedRecipient = recipientAddress.trim().lowercase(Locale.ROOT)
            // With a contract, the sender is the V2 chat sender route address if present, else the
            // stored wallet address; without one it is always the stored wallet address. It is
            // lowercased to match the normalized recipient.
            val routeAddress = withContext(Dispatchers.IO) {
                if (communicationContract != null) {
                    resolveSenderAddress(true, wallet)
                } else {
                    wallet.address
                }
            }.trim().lowercase(Locale.ROOT)
            // The recipient key is taken from the normalized recipient address; when none can be
            // extracted the send fails before encrypting.
            val recipientPublicKeyHex = publicKeyHexFromAddress(normalizedRecipient)
                ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
            // The payload is trimmed and passed through the codec before encryption, so the
            // ciphertext covers the encoded form.
            val encodedPayload = AlneMexPayloadCodec.encodeIfNeeded(payload.trim())
            val encrypted = withContext(Dispatchers.IO) {
                encryptPayload(recipientPublicKeyHex, encodedPayload)
            }
            // A single timestamp is taken and used as the envelope's creation time; the backup
            // exclusion below reuses it as nowMillis.
            val now = nowMillis()
            // The alias is derived from the same normalized sender and recipient placed in the
            // envelope; a null alias aborts the send.
            val alias = ContextualAliasPolicy.canonicalModernRouteAlias(
                senderWallet = routeAddress,
                receiverWallet = normalizedRecipient,
                visiblePush = true,
            ) ?: error("Moderne Fast-Route konnte nicht abgeleitet werden.")
            val unsignedEnvelope = FastTextEnvelopePlanner.inlineTextEnvelope(
                senderWallet = routeAddress,
                receiverWallet = normalizedRecipient,
                routeAlias = alias,
                payloadKind = payloadKind,
                encryptedHex = encrypted.encryptedHex,
                recipientPublicKeyHex = recipientPublicKeyHex,
                createdAtMillis = now,
            )
            // The contract branch is tested first, so a transient avatar control sent with an
            // identity contract takes that branch. Only transient controls without a contract
            // reach the route-address check. Every other payload goes out unsigned.
            val envelope = when {
                communicationContract != null -> {
                    // The signature covers the unsigned envelope's signable message. It is then
                    // attached and verified locally with the native Schnorr verifier, so a bad
                    // signature throws here instead of being sent.
                    val senderProofMessage = FastSenderProofContract.signableMessage(unsignedEnvelope)
                    val proofSignature = withContext(Dispatchers.IO) {
                        signWalletCommunication(senderProofMessage)
                    } ?: error("Wallet V2 Fast sender proof signer is unavailable")
                    val signedEnvelope = FastSenderProofContract.attach(
                        envelope = unsignedEnvelope,
                        signatureHex = proofSignature.signatureHex,
                    )
                    val proofStatus = FastSenderProofContract.verificationStatus(
                        envelope = signedEnvelope,
                        verifyRawUtf8 = NativeAlneMexCore::verifyRawUtf8Schnorr,
                    )
                    check(proofStatus == FastSenderProofStatus.Valid) {
                        "Avatar Fast sender proof self-verification failed"
                    }
                    signedEnvelope
                }
                transientAvatarControl -> {
                    val senderProofMessage = FastSenderProofContract.signableMessage(unsignedEnvelope)
                    val proofSignature = withContext(Dispatchers.IO) {
                        signWalletCommunication(senderProofMessage)
                    } ?: error("Wallet V2 Fast sender proof signer is unavailable")
                    // The signing route must be the same address used as envelope sender, ignoring
                    // case, or the proof would not match the sender field.
                    check(proofSignature.route.address.trim().equals(routeAddress, ignoreCase = true)) {
                        "Wallet V2 Fast sender proof route mismatch"
                    }
                    val signedEnvelope = FastSenderProofContract.attach(
                        envelope = unsignedEnvelope,
                        signatureHex = proofSignature.signatureHex,
                    )
                    val proofStatus = FastSenderProofContract.verificationStatus(
                        envelope = signedEnvelope,
                        verifyRawUtf8 = NativeAlneMexCore::verifyRawUtf8Schnorr,
                    )
                    check(proofStatus == FastSenderProofStatus.Valid) {
                        "Wallet V2 Fast sender proof self-verification failed"
                    }
                    signedEnvelope
                }
                else -> unsignedEnvelope
            }
            // A final currency check runs just before the envelope leaves the authority block and
            // local persistence begins.
            authority.requireCurrent("fast_text_before_local_persistence")
            PreparedFastTextSend(envelope = envelope, transientAvatarControl = transientAvatarControl)
        }
        val envelope = prepared.envelope
        val transientAvatarControl = prepared.transientAvatarControl
        // A new FastSendUseCase is built for each send, sharing the repository and transport and
        // reading the finalization store from the application context.
        val useCase = FastSendUseCase(
            fastMessages,
            transport,
            FastLocalFinalizationRuntime.store(walletRepository.applicationContext),
        )
        // An explicit blocking message id wins; otherwise the one reported by the bootstrap is
        // used.
        val result = useCase.sendEncrypted(
            conversationId = conversation.id,
            envelope = envelope,
            localPreviewText = localPreviewText,
            updateConversationActivity = updateConversationActivity,
            semanticDedupeKey = semanticDedupeKey,
            blockedByFastMessageId = blockedByFastMessageId ?: directBootstrap.blockedByFastMessageId,
            requiredConnectedPeerAddress = requiredConnectedPeerAddress,
            capabilityAdvertisementInstanceId = capabilityAdvertisementInstanceId,
            transientControl = transientAvatarControl,
            expectedAuthority = finalizationAuthority,
            onLocallyPersisted = onLocallyPersisted,
            onHandoffPrepared = {
                if (transientAvatarControl) {
                    // The backup exclusion is registered when the hand-off is prepared, with the
                    // envelope's expiry and creation time. A missing expiry or a failed
                    // registration throws.
                    check(
                        AlneMexAvatarV2FastBackupExclusionStore.register(
                            context = walletRepository.applicationContext,
                            fastMessageId = envelope.fastMessageId,
                            transportExpiresAtMillis = requireNotNull(envelope.expiresAtMillis),
                            nowMillis = envelope.createdAtMillis,
                        ),
                    ) {
                        "Avatar Fast control could not be excluded from backup."
                    }
                }
            },
        )
        // A transient control's local row is deleted once the send was rejected, or once it is
        // remotely durable with local finalization applied; other results keep the row.
        if (transientAvatarControl && (
                result is FastSendResult.Rejected ||
                    (
                        result is FastSendResult.RemoteDurable &&
                            result.localFinalization == FastLocalFinalization.Applied
                        )
                )
        ) {
            val removed = fastMessages.deleteForMe(envelope.fastMessageId)
            // The backup exclusion is dropped only when a row was actually deleted, so an
            // already-removed message leaves the store untouched.
            if (removed > 0) {
                AlneMexAvatarV2FastBackupExclusionStore.remove(
                    walletRepository.applicationContext,
                    envelope.fastMessageId,
                )
            }
        }
        // The cleanup above never changes the result; callers get FastSendResult as returned by
        // sendEncrypted.
        return result
    }

    /**
     * Sends a delete acknowledgement as an internal payload that does not update conversation activity.
     */
    suspend fun sendMessageDeleteAck(
        conversation: ConversationEntity,
        targetTxId: String,
        actorAddress: String,
        acknowledgedAtMillis: Long = nowMillis(),
    ): FastSendResult {
        // The trimmed actor is both written into the ack and used as the expected wallet, so the
        // ack is sent only if that wallet is still the stored one.
        val ack = actorAddress.trim()
        require(ack.isNotEmpty()) { "ACK-Wallet fehlt." }
        // No preview is stored, and the conversation peer remains the required connected peer by
        // default.
        return sendInlinePayload(
            conversation = conversation,
            payload = fastMessageDeleteAckPayload(targetTxId, ack, acknowledgedAtMillis),
            payloadKind = "internal",
            localPreviewText = null,
            useCommunicationIdentity = false,
            updateConversationActivity = false,
            expectedWalletAddress = ack,
        )
    }
}
