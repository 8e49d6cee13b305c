/*
 * Sends a fast reference message that carries an attachment to the conversation's peer. It
 * re-checks the stored conversation and captures a finalization authority. It then runs bootstrap
 * and builds an optional local media postimage. A stored message with the stable id resumes
 * through the existing-attachment path. Otherwise the payload is fitted into an envelope budget,
 * prepared for handoff, committed locally and then queued or sent. A process-owned send authority
 * for the sender is checked at several fences and closed before the local prepare step; the outer
 * catch closes it if a failure happens while it is still held.
 */
package com.alnemex.android.fast

import com.alnemex.android.chat.ProcessOwnedSendAuthority
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FastReferenceSendUseCase.sendReferenceAttachmentWithAuthority(
    conversation: ConversationEntity,
    stablePeer: String,
    senderWallet: String,
    uploadedReferencePayload: String?,
    preparedReferencePayload: String?,
    stableFastMessageId: String?,
    stableCreatedAtMillis: Long?,
    validateWalletBeforeMutation: suspend () -> Unit,
    onBeforePublish: suspend () -> Unit,
    onReferencePayloadReady: suspend (String) -> Unit,
    attachment: FastReferenceAttachment,
    onFinalRowPrepared: (String) -> Unit
): FastSendResult {
    // Held until the publish fence; closed on failure if still open.
    var readyForPrepareAuthority: ProcessOwnedSendAuthority? = null
    try {
        // The conversation is read again from the database instead of trusting the passed entity,
        // and a missing row rejects the send.
        val current = database.conversationDao().get(conversation.id) ?: throw FastLocalAuthorityRejectedException("fast_reference_conversation_missing")
        // stablePeer is compared with the trimmed, lowercased stored address, so callers must pass
        // it in that form; a conversation marked deleted for that peer is also rejected.
        if (current.peerAddress.trim().lowercase() != stablePeer || AlneMexLocalTruthPolicy.isConversationDeleted(database = database, conversationId = current.id, peerAddress = stablePeer)) {
            throw FastLocalAuthorityRejectedException("fast_reference_peer_authority")
        }
        // A null capture rejects the send; the returned owner address is what later owner checks
        // compare against.
        val authority = fastMessages.captureFinalizationAuthority(ownerAddressHint = senderWallet, expectedAuthority = null) ?: throw FastLocalAuthorityRejectedException("fast_reference_capture")
        // Only an uploaded payload triggers this checkpoint; its authority is scoped by use and
        // released before bootstrap starts.
        uploadedReferencePayload?.let { payload ->
            ProcessOwnedSendAuthority.acquire(database, authority.ownerAddress).use { owner ->
                owner.requireExpectedOwner(authority.toProcessOwnedExpectedOwner(), "fast_reference_payload_checkpoint_owner")
                owner.external("fast_reference_payload_checkpoint") { onReferencePayloadReady(payload) }
            }
        }
        val bootstrapResult = beforeUserPayload(current, authority)
        // Bootstrap must allow the user payload; its blockedByFastMessageId later decides between
        // queueing and sending.
        bootstrapResult.requireUserPayloadMayProceed()
        // The authority is acquired for senderWallet while the capture used ownerAddress, so the
        // next check ties the two together; storing it lets the outer catch close it on any
        // failure.
        val owner = checkNotNull(ProcessOwnedSendAuthority.acquire(database, senderWallet)).also { readyForPrepareAuthority = it }
        owner.requireExpectedOwner(authority.toProcessOwnedExpectedOwner(), "fast_reference_after_bootstrap_owner")
        owner.requireCurrent("fast_reference_after_bootstrap")
        val peerAddress = current.peerAddress.trim().lowercase()
        val recipientPublicKey = publicKeyHexFromAddress(peerAddress) ?: throw IllegalArgumentException("Kontaktadresse enthaelt keinen Public Key.")
        val alias = ContextualAliasPolicy.canonicalModernRouteAlias(senderWallet = senderWallet, receiverWallet = peerAddress, visiblePush = true) ?: throw IllegalStateException("Moderne Fast-Route konnte nicht abgeleitet werden.")
        // The prepared payload wins over the uploaded one, and having neither fails.
        val draftPayload = preparedReferencePayload ?: uploadedReferencePayload ?: throw IllegalStateException("Required value was null.")
        val draftParsed = AlneMexChatPayload.parse(draftPayload)
        val draftAttachment = draftParsed.toFastAttachmentMetadata() ?: throw IllegalStateException("Fast Reference enthaelt keine Attachment-Metadaten.")
        // Images, videos and PDF files get a local media postimage.
        val shouldPrepareLowQualityPostimage = draftParsed.kind == AlneMexChatPayloadKind.Image || draftParsed.kind == AlneMexChatPayloadKind.Video || (draftParsed.kind == AlneMexChatPayloadKind.File && (draftParsed.mimeType?.contains("pdf", ignoreCase = true) == true || draftParsed.fileName?.endsWith(".pdf", ignoreCase = true) == true || draftParsed.fileExtension?.equals("pdf", ignoreCase = true) == true))
        // The builder runs on the IO dispatcher; any other kind gets null, for example a File with
        // mime application/zip and name a.zip.
        val lowPostimage = if (shouldPrepareLowQualityPostimage) {
            withContext(Dispatchers.IO) {
                FastLocalMediaPostimageBuilder(
                    useCase = this@sendReferenceAttachmentWithAuthority,
                    prefitParsedAttachment = draftParsed,
                    attachment = attachment,
                    attachmentReferencePayload = draftPayload,
                )()
            }
        } else {
            null
        }
        // A stable id that is already stored finalizes the existing row and resumes it without
        // building a new envelope; a stable id not found falls through and is reused as the new
        // message id.
        stableFastMessageId?.let { stable ->
            fastMessages.getByFastMessageId(stable)?.let {
                // Resuming needs the original creation time, so a missing one fails here.
                val createdAt = stableCreatedAtMillis ?: throw IllegalStateException("Required value was null.")
                owner.mutate("fast_reference_existing_postimage", FastReferenceFinalizeLambda(this, stable, current, senderWallet, peerAddress, createdAt, draftAttachment, lowPostimage, onFinalRowPrepared))
                // Clearing the variable after close keeps the outer catch from closing the
                // authority a second time.
                owner.close(); readyForPrepareAuthority = null
                return resumeExistingAcceptedAttachment(current, stable, senderWallet, peerAddress, createdAt, draftAttachment, authority, bootstrapResult.blockedByFastMessageId, validateWalletBeforeMutation)
            }
        }
        val createdAt = stableCreatedAtMillis ?: nowMillis()
        val fastMessageId = stableFastMessageId ?: "fast_${UUID.randomUUID()}"
        // The fitter tries candidate payloads, possibly with a reduced quoted thumbnail, and
        // builds each envelope with the same id, timestamp and alias until one fits the budget.
        val budgetDecision = FastReferenceEnvelopeBudgetFitter.fit(initialPayload = draftPayload, buildEnvelope = { candidatePayload -> FastReferenceFittedEnvelopeBuilder(senderWallet, peerAddress, alias, recipientPublicKey, createdAt, fastMessageId, this)(candidatePayload) }, reduceQuotedThumbnail = reduceQuotedThumbnail)
        val fittedParsed = budgetDecision.parsedPayload
        // Metadata is taken from the fitted payload because fitting may have changed it from the
        // draft.
        val fittedAttachment = fittedParsed.toFastAttachmentMetadata() ?: throw IllegalStateException("Fast Reference enthaelt keine Attachment-Metadaten.")
        val plaintextPayload = budgetDecision.plaintextPayload
        val localAuthorityStorageText = FastReferenceLocalStoragePreview.storageTextForPayload(plaintextPayload)
        val envelope = budgetDecision.envelope
        // Currency is checked before and after onBeforePublish; losing the authority during the
        // callback throws while it is still held, so the catch closes it.
        owner.requireCurrent("fast_reference_after_encryption"); onBeforePublish(); owner.requireCurrent("fast_reference_publish_fence")
        owner.close(); readyForPrepareAuthority = null
        val finalizationCoordinator = FastLocalFinalizationCoordinator(handoffStore = finalizationHandoffStore, localStore = fastMessages, transport = transport, nowMillis = nowMillis)
        // The connected-peer requirement passes the raw stored address, not the normalized one.
        val handoff = finalizationCoordinator.prepare(fastMessageId = envelope.fastMessageId, authority = authority, wireSenderAddress = envelope.fromWallet, wireRecipientAddress = envelope.toWallet, referenceAttachment = true, blockedByFastMessageId = bootstrapResult.blockedByFastMessageId, requiredConnectedPeerAddress = current.peerAddress)
        // A failed local prepare discards the prepared intent before rethrowing.
        val localAuthority = try {
            ProcessOwnedSendAuthority.acquire(database, authority.ownerAddress).use { prepareAuthority ->
                prepareAuthority.requireExpectedOwner(authority.toProcessOwnedExpectedOwner(), "fast_reference_local_prepare_owner")
                // The local commit runs inside a fresh authority that is checked against the
                // captured owner.
                prepareAuthority.mutate("fast_reference_local_prepare") { FastLocalCommitAuthority(validateWalletBeforeMutation, this, current, envelope, localAuthorityStorageText, authority, fittedAttachment, createdAt, lowPostimage, onFinalRowPrepared)() }
            }
        } catch (throwable: Throwable) {
            finalizationCoordinator.discardPreparedIntent(handoff); throw throwable
        }
        // A blocked handoff is only queued: the drain is scheduled without a message id, and the
        // result is LocallyQueued with a bootstrap failure class.
        if (handoff.blockedByFastMessageId != null) {
            finalizationCoordinator.scheduleDrain(localAuthority)
            return FastSendResult.LocallyQueued(fastMessageId = envelope.fastMessageId, failureClass = "CapabilityBootstrapQueued")
        }
        // An unblocked send schedules the drain for this message and then hands the envelope to
        // transport.
        finalizationCoordinator.scheduleDrain(localAuthority, envelope.fastMessageId)
        return finalizationCoordinator.sendPreparedTransport(handoff = handoff, envelope = envelope, sendWake = FastReferenceSendWakeLambda(validateWalletBeforeMutation, this))
    } catch (throwable: Throwable) {
        // The original throwable is rethrown unchanged after the release.
        readyForPrepareAuthority?.close(); throw throwable
    }
}
