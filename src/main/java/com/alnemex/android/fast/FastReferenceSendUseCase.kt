/*
 * Sends a file attachment as a Fast Push reference message and resumes such a message when it was
 * already accepted. A new send checks its inputs and loads the wallet. It uploads the file unless
 * a prepared payload is given, then continues under
 * DirectChatPeerAuthorityRuntime.withPeerOperation for the normalized peer. The resume path reads
 * the stored message and attachment rows and checks them against the expected values. It then
 * either queues the message behind a dependency or drains the stored handoff, and resends the
 * stored envelope if the message is not yet durable. Both paths share the repositories and the
 * handoff store built from the constructor's database and context, and both call
 * validateWalletBeforeMutation between their steps.
 */
package com.alnemex.android.fast

import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.chat.RelayUploadProgressEvent
import com.alnemex.android.core.NativeKasiaEncryptedMessage
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a file attachment as a Fast Push reference message. It uploads the file unless a payload
 * was prepared, then seals, prepares and publishes it under process-owned send authority.
 */
class FastReferenceSendUseCase(
    internal val walletRepository: WalletRepository,
    internal val database: AlneMexDatabase,
    internal val transport: FastPushTransport = FastPushClient(),
    internal val attachmentUploader: FastAttachmentReferenceUploader = RelayFastAttachmentReferenceUploader(),
    internal val encryptPayload: suspend (
        senderAddress: String,
        payloadJson: String,
    ) -> NativeKasiaEncryptedMessage = FastReferenceEncryptLambda(),
    internal val reduceQuotedThumbnail: suspend (String, Int) -> String? = FastReferenceThumbnailLambda(),
    private val isEnabled: () -> Boolean = { FastPushOutboundPolicy.allowed },
    internal val nowMillis: () -> Long = { System.currentTimeMillis() },
    internal val beforeUserPayload: suspend (
        ConversationEntity,
        FastLocalFinalizationAuthority,
    ) -> FastDirectAuxiliaryCapabilityBootstrapResult = FastReferenceBootstrapSkipLambda(),
) {
    // Message rows are read here by the resume path both before and after a drain, so that any
    // change a drain makes is checked again.
    internal val fastMessages = FastMessageRepository(database)
    internal val fastAttachments = FastAttachmentRepository(database)
    // One handoff store per instance, built from the application context and shared by every
    // coordinator that resumeExistingAcceptedAttachment creates.
    internal val finalizationHandoffStore = FastLocalFinalizationRuntime.store(walletRepository.applicationContext)

    // Fails fast on every precondition before touching the wallet or network. The upload runs
    // outside the peer operation; everything after it runs inside it through
    // sendReferenceAttachmentWithAuthority.
    suspend fun sendReferenceAttachment(
        conversation: ConversationEntity,
        attachment: FastReferenceAttachment,
        onAttachmentUploadProgress: (RelayUploadProgressEvent) -> Unit = {},
        validateWalletBeforeMutation: suspend () -> Unit = {},
        stableFastMessageId: String? = null,
        stableCreatedAtMillis: Long? = null,
        preparedReferencePayload: String? = null,
        onReferencePayloadReady: suspend (String) -> Unit = {},
        onFinalRowPrepared: (String) -> Unit = {},
        onBeforePublish: suspend () -> Unit = {},
    ): FastSendResult {
        require(isEnabled()) { "Fast Push is disabled" }
        require(attachment.sourceFile.isFile && attachment.sourceFile.canRead()) {
            "Datei konnte nicht gelesen werden."
        }
        require(attachment.sizeBytes > 0) { "Datei ist leer." }
        // The idempotency values come as a pair. Both are null for a fresh send, or both are set;
        // an id with a null time throws IllegalArgumentException.
        require((stableFastMessageId == null) == (stableCreatedAtMillis == null)) {
            "accepted_attachment_fast_idempotency_pair"
        }
        stableFastMessageId?.let {
            // The id must be "fast_" followed by a lowercase UUID in 8-4-4-4-12 form.
            require(acceptedAttachmentFastMessageIdPattern.matches(it)) {
                "accepted_attachment_fast_message_id"
            }
        }
        stableCreatedAtMillis?.let {
            require(it > 0) { "accepted_attachment_fast_created_at" }
        }
        // A prepared payload is accepted only together with a stable message id.
        require(preparedReferencePayload == null || stableFastMessageId != null) {
            "accepted_attachment_fast_prepared_payload_without_id"
        }
        // The caller's wallet check runs before loading the wallet, and again before and after the
        // upload. A check that throws stops the send before the next step's result is used.
        validateWalletBeforeMutation()
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: throw IllegalStateException("Wallet fehlt.")
        // The address is trimmed and lowercased with Locale.ROOT, so comparisons do not depend on
        // case or the device locale.
        val walletAddress = wallet.address.trim().lowercase(Locale.ROOT)
        // When a prepared payload is passed, no upload happens and referencePayload stays null.
        // Both values are handed on, and exactly one of them is non-null.
        val referencePayload = if (preparedReferencePayload != null) {
            null
        } else {
            validateWalletBeforeMutation()
            withContext(Dispatchers.IO) {
                // The builder is given this use case and is invoked as a function on the IO
                // dispatcher, reporting progress through the callback.
                FastUploadedReferencePayloadBuilder(
                    useCase = this@FastReferenceSendUseCase,
                    attachment = attachment,
                    onAttachmentUploadProgress = onAttachmentUploadProgress,
                )()
            }.also {
                validateWalletBeforeMutation()
            }
        }
        // A blank peer address throws before any peer operation starts.
        val peerAddress = conversation.peerAddress.trim().lowercase(Locale.ROOT)
        require(peerAddress.isNotEmpty()) { "Fast reference peer authority is missing" }
        // Everything after the upload runs under the per-peer operation.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress) {
            sendReferenceAttachmentWithAuthority(
                conversation = conversation,
                stablePeer = peerAddress,
                senderWallet = walletAddress,
                uploadedReferencePayload = referencePayload,
                preparedReferencePayload = preparedReferencePayload,
                stableFastMessageId = stableFastMessageId,
                stableCreatedAtMillis = stableCreatedAtMillis,
                validateWalletBeforeMutation = validateWalletBeforeMutation,
                onBeforePublish = onBeforePublish,
                onReferencePayloadReady = onReferencePayloadReady,
                attachment = attachment,
                onFinalRowPrepared = onFinalRowPrepared,
            )
        }
    }

    // Finishes a stored outbound reference message. It returns LocallyQueued when the message is
    // blocked by another message, and RemoteDurable when the row already reached a durable status.
    // Otherwise it returns the result of resending the stored envelope. Any mismatch with the
    // expected values throws.
    internal suspend fun resumeExistingAcceptedAttachment(
        conversation: ConversationEntity,
        existingFastMessageId: String,
        expectedSender: String,
        expectedReceiver: String,
        expectedCreatedAtMillis: Long,
        expectedMetadata: FastAttachmentMetadata,
        authority: FastLocalFinalizationAuthority,
        blockedByFastMessageId: String?,
        validateWalletBeforeMutation: suspend () -> Unit,
    ): FastSendResult {
        // Both the message row and its attachment row must exist; either one missing throws before
        // any handoff work.
        val existing = fastMessages.getByFastMessageId(existingFastMessageId)
            ?: throw IllegalStateException("accepted_attachment_fast_row_missing")
        val existingAttachment = fastAttachments.getByFastMessageId(existingFastMessageId)
            ?: throw IllegalStateException("accepted_attachment_fast_metadata_missing")
        requireMatchingExistingAcceptedAttachment(
            conversation = conversation,
            existing = existing,
            existingAttachment = existingAttachment,
            expectedSender = expectedSender,
            expectedReceiver = expectedReceiver,
            expectedCreatedAtMillis = expectedCreatedAtMillis,
            expectedMetadata = expectedMetadata,
        )
        // A fresh coordinator is built for each call, over the shared handoff store, the message
        // repository, the transport and the clock.
        val coordinator = FastLocalFinalizationCoordinator(
            handoffStore = finalizationHandoffStore,
            localStore = fastMessages,
            transport = transport,
            nowMillis = nowMillis,
        )
        if (blockedByFastMessageId != null) {
            // Queue the message behind its dependency instead of sending it now.
            val existingHandoff = finalizationHandoffStore.get(authority, existingFastMessageId)
            // An existing handoff is left alone only if it is awaiting transport, marked as a
            // reference attachment, waiting on the same dependency and bound to the same peer
            // (ignoring case). Otherwise it is rebound, and a null rebind result throws.
            if (existingHandoff != null) {
                val sameDependencyAndPeer =
                    existingHandoff.state == FastLocalFinalizationHandoffState.AwaitingTransport &&
                        existingHandoff.referenceAttachment &&
                        existingHandoff.blockedByFastMessageId == blockedByFastMessageId &&
                        existingHandoff.requiredConnectedPeerAddress.equals(
                            conversation.peerAddress,
                            ignoreCase = true,
                        )
                if (!sameDependencyAndPeer) {
                    coordinator.rebindAwaitingDependency(
                        expected = existingHandoff,
                        blockedByFastMessageId = blockedByFastMessageId,
                        requiredConnectedPeerAddress = conversation.peerAddress,
                    ) ?: throw IllegalStateException(
                        "accepted_attachment_fast_handoff_rebind_conflict",
                    )
                }
            } else {
                // With no handoff stored yet, a new one is prepared that carries the dependency
                // and the required peer.
                coordinator.prepare(
                    fastMessageId = existingFastMessageId,
                    authority = authority,
                    wireSenderAddress = existing.senderAddress,
                    wireRecipientAddress = existing.receiverAddress,
                    referenceAttachment = true,
                    blockedByFastMessageId = blockedByFastMessageId,
                    requiredConnectedPeerAddress = conversation.peerAddress,
                )
            }
            // Both branches schedule a drain for the authority and report the message as queued
            // under failure class "CapabilityBootstrapQueued".
            coordinator.scheduleDrain(authority)
            return FastSendResult.LocallyQueued(
                existingFastMessageId,
                failureClass = "CapabilityBootstrapQueued",
            )
        }
        validateWalletBeforeMutation()
        // The drain may already finish the message, so both rows are read and checked again
        // afterwards.
        coordinator.drainOne(authority, existingFastMessageId)
        val resolved = fastMessages.getByFastMessageId(existingFastMessageId)
            ?: throw IllegalStateException("accepted_attachment_fast_row_disappeared")
        val resolvedAttachment = fastAttachments.getByFastMessageId(existingFastMessageId)
            ?: throw IllegalStateException("accepted_attachment_fast_metadata_disappeared")
        requireMatchingExistingAcceptedAttachment(
            conversation = conversation,
            existing = resolved,
            existingAttachment = resolvedAttachment,
            expectedSender = expectedSender,
            expectedReceiver = expectedReceiver,
            expectedCreatedAtMillis = expectedCreatedAtMillis,
            expectedMetadata = expectedMetadata,
        )
        // Sent, Delivered and Read count as durable; such a row returns "recovered" with the
        // finalization marked Applied, and nothing is sent again.
        if (resolved.status in acceptedAttachmentFastDurableStatuses) {
            return FastSendResult.RemoteDurable(
                existingFastMessageId,
                false,
                true,
                0,
                "recovered",
                FastLocalFinalization.Applied,
            )
        }
        // A handoff still stored after the drain means transport is pending, so this throws rather
        // than preparing a second handoff for the same id.
        val storedFinalization = finalizationHandoffStore.listForAuthority(authority)
            .firstOrNull { it.fastMessageId == existingFastMessageId }
        if (storedFinalization != null) {
            throw IllegalStateException("accepted_attachment_fast_transport_deferred")
        }
        // Only Pending or Failed rows may be resent; any other status throws.
        if (
            resolved.status != FastMessageStatus.Pending.wireValue &&
            resolved.status != FastMessageStatus.Failed.wireValue
        ) {
            throw IllegalStateException("accepted_attachment_fast_status_conflict")
        }
        // The handoff is prepared before a Failed row is marked pending, so every failure after
        // this point can discard it.
        val handoff = coordinator.prepare(
            fastMessageId = existingFastMessageId,
            authority = authority,
            wireSenderAddress = resolved.senderAddress,
            wireRecipientAddress = resolved.receiverAddress,
            referenceAttachment = true,
            requiredConnectedPeerAddress = conversation.peerAddress,
        )
        // A Failed row is moved back to Pending under the same authority. A throw, a rejection or
        // a different returned authority discards the prepared intent before rethrowing, so no
        // handoff is left behind.
        if (resolved.status == FastMessageStatus.Failed.wireValue) {
            val pendingAuthority = try {
                when (val pending = fastMessages.markPending(existingFastMessageId, authority)) {
                    is FastLocalPendingResult.Applied -> pending.authority
                    FastLocalPendingResult.AuthorityRejected -> throw FastLocalAuthorityRejectedException(
                        "accepted_attachment_resume_mark_pending",
                    )
                }
            } catch (throwable: Throwable) {
                coordinator.discardPreparedIntent(handoff)
                throw throwable
            }
            if (pendingAuthority != authority) {
                coordinator.discardPreparedIntent(handoff)
                throw FastLocalAuthorityRejectedException(
                    "accepted_attachment_resume_pending_authority_changed",
                )
            }
        }
        // The stored encrypted envelope is resent as it is, not rebuilt; its id must equal the
        // row's id.
        val envelope = FastMessageEnvelope.fromJson(JSONObject(resolved.encryptedEnvelope))
        check(envelope.fastMessageId == existingFastMessageId)
        // The wake callback receives the caller's wallet check and this use case.
        return coordinator.sendPreparedTransport(
            handoff = handoff,
            envelope = envelope,
            sendWake = FastReferenceResumeWakeLambda(validateWalletBeforeMutation, this),
        )
    }

    // Each check throws IllegalStateException on mismatch. Sender and receiver compare ignoring
    // case, and every other field compares exactly, including both creation times against
    // expectedCreatedAtMillis.
    internal fun requireMatchingExistingAcceptedAttachment(
        conversation: ConversationEntity,
        existing: FastMessageEntity,
        existingAttachment: FastAttachmentEntity,
        expectedSender: String,
        expectedReceiver: String,
        expectedCreatedAtMillis: Long,
        expectedMetadata: FastAttachmentMetadata,
    ) {
        check(existing.fastMessageId == existingAttachment.fastMessageId)
        check(existing.conversationId == conversation.id)
        check(existing.direction == FastMessageDirection.Outbound.wireValue)
        check(existing.deliveryKind == FastMessageDeliveryKind.Reference.wireValue)
        check(existing.senderAddress.equals(expectedSender, ignoreCase = true))
        check(existing.receiverAddress.equals(expectedReceiver, ignoreCase = true))
        check(existing.createdAtMillis == expectedCreatedAtMillis)
        check(existing.payloadKind == expectedMetadata.payloadKind)

        check(existingAttachment.conversationId == conversation.id)
        check(existingAttachment.direction == FastMessageDirection.Outbound.wireValue)
        check(existingAttachment.payloadKind == expectedMetadata.payloadKind)
        check(existingAttachment.fileId == expectedMetadata.fileId)
        check(existingAttachment.fileName == expectedMetadata.fileName)
        check(existingAttachment.mimeType == expectedMetadata.mimeType)
        check(existingAttachment.caption == expectedMetadata.caption)
        check(existingAttachment.sizeBytes == expectedMetadata.sizeBytes)
        check(existingAttachment.sha256Hex == expectedMetadata.sha256Hex)
        check(existingAttachment.fileExtension == expectedMetadata.fileExtension)
        check(existingAttachment.durationSeconds == expectedMetadata.durationSeconds)
        // Waveform bars are compared as serialized JSON, so bars [3, 7] must match the stored text
        // "[3,7]". Null bars match only a null column.
        check(
            existingAttachment.waveformBarsJson ==
                expectedMetadata.waveformBars?.let { JSONArray(it).toString() },
        )
        check(existingAttachment.qualityTier == expectedMetadata.qualityTier)
        check(existingAttachment.createdAtMillis == expectedCreatedAtMillis)
    }

}

/**
 * Seven days in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000.
 */
private const val defaultFastReferenceTtlMillis = 1_000L * 60L * 60L * 24L * 7L
private const val maxFastReferenceLocalPreviewLength = 4096

/**
 * Example: "fast_" plus a lowercase UUID matches, while the same id with uppercase hex or without
 * the prefix does not.
 */
internal val acceptedAttachmentFastMessageIdPattern = Regex(
  pattern = "^fast_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
)

/**
 * Statuses at which a resumed message is treated as already delivered to the remote side and is
 * not resent.
 */
internal val acceptedAttachmentFastDurableStatuses = setOf(
  FastMessageStatus.Sent.wireValue,
  FastMessageStatus.Delivered.wireValue,
  FastMessageStatus.Read.wireValue,
)

/**
 * Copies the authority's owner address, binding hash and revision into the expected-owner form
 * used for process-owned sends.
 */
internal fun FastLocalFinalizationAuthority.toProcessOwnedExpectedOwner(): ProcessOwnedSendExpectedOwner =
  ProcessOwnedSendExpectedOwner(
    walletAddress = ownerAddress,
    walletBindingHash = walletBindingHash,
    walletRevision = walletRevision,
  )
