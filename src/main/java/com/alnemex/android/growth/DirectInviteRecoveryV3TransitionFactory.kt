/*
 * Builds each next version of a direct-invite recovery record, for both the sender and the
 * claimant role, as a guarded state machine. Every transition first checks the record's role and
 * current flow phase, and often that a prepared request or authenticated response matches what the
 * record already holds. It then returns the record produced by next or nextClaimant, or null when
 * the move is refused. The sender path runs from create, through share-ready, to revoke or to a
 * consumed or expired end. The claimant path runs from inspect, through preview, bootstrap, claim,
 * receipt and handoff build, to enqueue, submit and acceptance. The object keeps no mutable state,
 * so callers own persistence and must supply a monotonic nowEpochMs themselves.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteClaimResponseV1
import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteCreateResponseV1
import com.alnemex.android.protocol.DirectInviteInspectResponseV1
import com.alnemex.android.protocol.NativeDirectInviteRawUtf8Verifier
import com.alnemex.android.protocol.PreparedDirectInviteClaimRequest
import com.alnemex.android.protocol.PreparedDirectInviteCreateRequest
import com.alnemex.android.protocol.PreparedDirectInviteRevokeRequest
import com.alnemex.android.wallet.ActiveWalletGuardHandle

import java.nio.charset.StandardCharsets

/**
 * Stateless holder of the transitions. A null result always means the transition was refused for
 * the given record and inputs.
 */
internal object DirectInviteRecoveryV3TransitionFactory {
    // Terminal phases a claimant may be moved to from any phase.
    private val claimantNonsecurityTerminalPhases =
        setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalExpired,
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalRevoked,
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalConsumed,
            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalUnavailable,
        )

    /**
     * Creates the first sender record from a prepared create request, so it takes no current
     * record. The record id is stableRecordId("sender", inviteId), so preparing the same invite
     * twice yields the same id.
     */
    fun senderCreatePrepared(handle: ActiveWalletGuardHandle, prepared: PreparedDirectInviteCreateRequest, nowEpochMs: Long, senderRecipientLabel: String? = null): DirectInviteRecoveryV3Record? {
        // Zero counts as invalid, so a nowEpochMs of 0 or a wallet generation of 0 returns null.
        if (nowEpochMs <= 0 || handle.generation <= 0) return null
        // A null label is accepted and stored as null. Only a label that is actually supplied must
        // pass isCanonical.
        if (senderRecipientLabel != null && !DirectInviteSenderRecipientLabel.isCanonical(senderRecipientLabel)) return null
        // The body is wrapped first and verification then reads the bytes back from this wrapper,
        // so the bytes checked are the same ones stored in preparedRequests.
        val wire = DirectInviteRecoveryV3ExactWire(prepared.exactBodyBytes())
        // Re-parsing must give back exactly prepared.request. Bytes that verify but decode to a
        // different request are refused.
        if (DirectInviteCodec.parseAndVerifyCreateRequest(wire.exactBytes(), NativeDirectInviteRawUtf8Verifier) != prepared.request) return null
        // Positional constructor: the arguments must follow the record's field order exactly. The
        // record starts in SenderCreatePrepared with pause None and the create wire as the only
        // prepared request. nowEpochMs fills two timestamp slots, and the label fills the last
        // slot. The result of validOrNull is returned as is.
        return DirectInviteRecoveryV3Record(
            stableRecordId("sender", prepared.request.inviteId), DirectInviteRecoveryV3Role.Sender, handle.walletBindingHash,
            handle.walletRevision, handle.walletSessionEpochHash, 0, DirectInviteRecoveryV3PauseReason.None,
            DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared, null, null, null,
            DirectInviteRecoveryV3PreparedRequests(wire, null, null),
            emptyAuthenticatedResponses(), null, null, null, null, null, null, null, null, nowEpochMs,
            nowEpochMs, null, null, senderRecipientLabel,
        ).validOrNull()
    }

    /**
     * Moves the sender to SenderShareReady when an authenticated create response arrives while the
     * create is prepared, in flight or recovering. The stored response replaces all authenticated
     * responses, and the invite slug is taken from the response.
     */
    fun senderCreateSucceeded(current: DirectInviteRecoveryV3Record, response: DirectInviteExactAuthenticatedResponse<DirectInviteCreateResponseV1>, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        if (!response.isClientAuthenticated || current.role != DirectInviteRecoveryV3Role.Sender || current.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared,
                DirectInviteRecoveryV3FlowPhase.SenderCreateInFlight,
                DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery,
            )) return null
        // If the create slot is empty, or its stored bytes no longer verify, the elvis returns
        // null.
        val requestCreate = current.preparedRequests.create?.exactBytes()
            ?.let { DirectInviteCodec.parseAndVerifyCreateRequest(it, NativeDirectInviteRawUtf8Verifier) } ?: return null
        // Comparing canonical JSON binds the response to this record's own create request, so a
        // response signed for another invite is refused.
        if (response.value.signedCreate.canonicalJson() != requestCreate.canonicalJson()) return null
        return current.next(nowEpochMs, DirectInviteRecoveryV3FlowPhase.SenderShareReady,
            pauseReason = DirectInviteRecoveryV3PauseReason.None,
            authenticatedResponses = DirectInviteRecoveryV3AuthenticatedResponses(
                DirectInviteRecoveryV3ExactWire(response.exactResponseBytes()), null, null,
            ), inviteSlug = response.value.slug, inspectRecovery = DirectInviteRecoveryV3InspectRecovery)
    }

    /**
     * Marks an unfinished create as needing recovery. SenderCreateRecovery is itself an allowed
     * source, so repeated calls keep the phase and only pass the new timestamp.
     */
    fun senderCreateRecovery(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Sender && current.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderCreateInFlight,
            DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery,
        )
        return if (valid) current.next(nowEpochMs, DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery) else null
    }

    /**
     * Returns the sender to SenderIdle after a refused create. Prepared requests, responses, slug
     * and inspect recovery are all cleared, so nothing of the refused invite stays in the record.
     */
    fun senderCreateRejected(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Sender && current.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.SenderCreatePrepared,
            DirectInviteRecoveryV3FlowPhase.SenderCreateInFlight,
            DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery,
        )
        return if (valid) current.next(nowEpochMs, DirectInviteRecoveryV3FlowPhase.SenderIdle,
            pauseReason = DirectInviteRecoveryV3PauseReason.None, preparedRequests = emptyPreparedRequests(),
            authenticatedResponses = emptyAuthenticatedResponses(), inviteSlug = null, inspectRecovery = null) else null
    }

    /**
     * Revocation is allowed only after a successful create (ShareReady or Active) and only for the
     * record's own slug. The revoke bytes must verify back to prepared.request.
     */
    fun senderRevokePrepared(current: DirectInviteRecoveryV3Record, prepared: PreparedDirectInviteRevokeRequest, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        if (current.role != DirectInviteRecoveryV3Role.Sender || current.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.SenderShareReady,
                DirectInviteRecoveryV3FlowPhase.SenderActive,
            ) || current.inviteSlug != prepared.request.slug ||
            DirectInviteCodec.parseAndVerifyRevokeRequest(prepared.exactBodyBytes(), NativeDirectInviteRawUtf8Verifier) != prepared.request) return null
        // The create wire stays in the first slot, the claim slot is null and the revoke wire goes
        // in the third slot.
        return current.next(nowEpochMs, DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
            preparedRequests = DirectInviteRecoveryV3PreparedRequests(
                current.preparedRequests.create,
                null,
                DirectInviteRecoveryV3ExactWire(prepared.exactBodyBytes()),
            ))
    }

    /**
     * Uses the same three source phases as senderRevoked. Recovery can be re-entered from
     * SenderRevokeRecovery.
     */
    fun senderRevokeRecovery(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Sender &&
            current.flowPhase in setOf(
                DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
                DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
                DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
            )
        return if (valid) current.next(nowEpochMs, DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery) else null
    }

    /**
     * Takes no response, so the caller alone decides that the revoke went through. It accepts any
     * of the three revoke phases.
     */
    fun senderRevoked(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Sender &&
            current.flowPhase in setOf(
                DirectInviteRecoveryV3FlowPhase.SenderRevokePrepared,
                DirectInviteRecoveryV3FlowPhase.SenderRevokeInFlight,
                DirectInviteRecoveryV3FlowPhase.SenderRevokeRecovery,
            )
        return if (valid) current.next(nowEpochMs, DirectInviteRecoveryV3FlowPhase.SenderRevoked) else null
    }

    /**
     * Only SenderConsumed or SenderExpired are accepted as targets, and only from ShareReady or
     * Active. For example, terminalPhase = SenderRevoked returns null even from SenderActive,
     * because revocation goes through senderRevoked instead.
     */
    fun senderAuthoritativeTerminal(
        current: DirectInviteRecoveryV3Record,
        terminalPhase: DirectInviteRecoveryV3FlowPhase,
        nowEpochMs: Long,
    ): DirectInviteRecoveryV3Record? {
        // The target check runs first, so a bad terminalPhase is refused whatever the record's
        // role or phase.
        if (terminalPhase !in setOf(DirectInviteRecoveryV3FlowPhase.SenderConsumed, DirectInviteRecoveryV3FlowPhase.SenderExpired) ||
            current.role != DirectInviteRecoveryV3Role.Sender || current.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.SenderShareReady,
                DirectInviteRecoveryV3FlowPhase.SenderActive,
            )) return null
        return current.next(nowEpochMs, terminalPhase)
    }

    /**
     * Enters or re-enters inspection for a claimant. It needs a slug, because
     * claimantVerifiedPreview later matches the response against it. It clears inspectRecovery.
     */
    fun claimantInspecting(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Claimant && current.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantPending,
            DirectInviteRecoveryV3FlowPhase.ClaimantInspectRecovery,
            DirectInviteRecoveryV3FlowPhase.ClaimantInspecting,
        ) && current.inviteSlug != null
        return if (valid) current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantInspecting,
            inspectRecovery = null) else null
    }

    /**
     * Accepts an authenticated inspect response only while the claimant is inspecting and only for
     * the record's slug. Only the inspect slot of the authenticated responses is filled.
     */
    fun claimantVerifiedPreview(current: DirectInviteRecoveryV3Record, response: DirectInviteExactAuthenticatedResponse<DirectInviteInspectResponseV1>, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        if (!response.isClientAuthenticated || current.role != DirectInviteRecoveryV3Role.Claimant ||
            current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantInspecting ||
            current.inviteSlug != response.value.slug) return null
        // The owner capability comes from the response's signed create. If none can be derived,
        // the preview is refused.
        val capability = DirectInviteCodec.capabilityFromVerifiedCreate(response.value.signedCreate) ?: return null
        // The peer binding hash is derived from the owner address. A null hash rejects the
        // response instead of storing a record with no peer.
        val peer = DirectInviteRecoveryV3CompletionHashes.peerBinding(capability.ownerAddress) ?: return null
        return current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview,
            peerBindingHash = peer, authenticatedResponses = DirectInviteRecoveryV3AuthenticatedResponses(
                null, DirectInviteRecoveryV3ExactWire(response.exactResponseBytes()), null))
    }

    /**
     * Uses the same source phases as claimantInspecting but does not require a slug. A Pending
     * record without a slug can enter recovery but cannot start inspecting.
     */
    fun claimantInspectRecovery(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Claimant && current.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantPending,
            DirectInviteRecoveryV3FlowPhase.ClaimantInspecting,
            DirectInviteRecoveryV3FlowPhase.ClaimantInspectRecovery,
        )
        return if (valid) current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantInspectRecovery,
            inspectRecovery = null) else null
    }

    /**
     * Only pauseReason and delivery status are left to nextClaimant. Every carried artefact is
     * cleared and receipt and materialization are reset, so a terminal claimant record holds no
     * request, response, ciphertext or handoff bytes.
     */
    fun claimantTerminal(current: DirectInviteRecoveryV3Record, phase: DirectInviteRecoveryV3FlowPhase, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        // A sender phase, or ClaimantTerminal phases outside the set, return null even for a
        // claimant record.
        if (phase !in claimantNonsecurityTerminalPhases || current.role != DirectInviteRecoveryV3Role.Claimant) return null
        return current.nextClaimant(nowEpochMs, phase,
            peerBindingHash = null,
            preparedRequests = emptyPreparedRequests(),
            authenticatedResponses = emptyAuthenticatedResponses(),
            bootstrapCiphertext = null,
            ownerHandoff = null,
            handoffTransport = null,
            receiptVerification = notStartedReceipt(),
            materialization = notStartedBlockedMaterialization(),
            inspectRecovery = null)
    }

    /**
     * Stores the encrypted bootstrap after a verified preview or a connect disclosure. An empty
     * ciphertext is refused.
     */
    fun claimantBootstrapPrepared(current: DirectInviteRecoveryV3Record, bootstrapCiphertext: ByteArray, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        if (current.role != DirectInviteRecoveryV3Role.Claimant || current.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview,
                DirectInviteRecoveryV3FlowPhase.ClaimantConnectDisclosure,
            ) || bootstrapCiphertext.isEmpty()) return null
        return current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantBootstrapPrepared,
            bootstrapCiphertext = DirectInviteRecoveryV3ExactWire(bootstrapCiphertext))
    }

    /**
     * The claim must name the record's slug, must verify to prepared.request, and its
     * bootstrapCiphertextHash must equal the wireSha256 of the stored ciphertext. That ties the
     * claim to the exact bytes saved by claimantBootstrapPrepared.
     */
    fun claimantClaimPrepared(current: DirectInviteRecoveryV3Record, prepared: PreparedDirectInviteClaimRequest, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        if (current.role != DirectInviteRecoveryV3Role.Claimant ||
            current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantBootstrapPrepared ||
            current.inviteSlug != prepared.request.slug ||
            DirectInviteCodec.parseAndVerifyClaimRequest(prepared.exactBodyBytes(), NativeDirectInviteRawUtf8Verifier) != prepared.request ||
            prepared.request.bootstrapCiphertextHash != current.bootstrapCiphertext?.wireSha256) return null
        // Prepared requests are replaced with only the claim wire set.
        return current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
            preparedRequests = DirectInviteRecoveryV3PreparedRequests(null, DirectInviteRecoveryV3ExactWire(prepared.exactBodyBytes()), null))
    }

    /**
     * Recovery accepts its own phase as a source, so it can be re-entered while a claim is
     * unresolved.
     */
    fun claimantClaimRecovery(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Claimant && current.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
        )
        return if (valid) current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery) else null
    }

    /**
     * Rolls a refused claim back to ClaimantVerifiedPreview. It requires the stored inspect
     * response, because that is the only response kept. The bootstrap ciphertext is cleared, so
     * claimantBootstrapPrepared must run again before a new claim can pass its hash check.
     */
    fun claimantClaimRejectedToPreview(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val valid = current.role == DirectInviteRecoveryV3Role.Claimant && current.flowPhase in setOf(
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
            DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
        ) && current.authenticatedResponses.inspect != null
        return if (valid) current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantVerifiedPreview,
            pauseReason = DirectInviteRecoveryV3PauseReason.None,
            handoffDeliveryStatus = DirectInviteRecoveryV3DeliveryStatus.NotEnqueued,
            preparedRequests = emptyPreparedRequests(),
            authenticatedResponses = DirectInviteRecoveryV3AuthenticatedResponses(
                null, current.authenticatedResponses.inspect, null),
            bootstrapCiphertext = null,
            ownerHandoff = null,
            handoffTransport = null,
            receiptVerification = notStartedReceipt(),
            materialization = notStartedBlockedMaterialization(),
            inspectRecovery = null) else null
    }

    /**
     * Stores an authenticated claim response and sets up materialization for the owner named in
     * the earlier inspect response.
     */
    fun claimantReceiptStored(
        current: DirectInviteRecoveryV3Record,
        response: DirectInviteExactAuthenticatedResponse<DirectInviteClaimResponseV1>,
        nowEpochMs: Long,
    ): DirectInviteRecoveryV3Record? {
        // Accepts the response from any phase where a claim is outstanding, including recovery
        // after a lost reply.
        if (!response.isClientAuthenticated || current.role != DirectInviteRecoveryV3Role.Claimant || current.flowPhase !in setOf(
                DirectInviteRecoveryV3FlowPhase.ClaimantClaimPrepared,
                DirectInviteRecoveryV3FlowPhase.ClaimantClaimInFlight,
                DirectInviteRecoveryV3FlowPhase.ClaimantClaimRecovery,
            )) return null
        // A missing inspect response returns null, since the owner address comes from it.
        val inspect = current.authenticatedResponses.inspect ?: return null
        // Decodes the persisted inspect bytes again, so the owner is taken from the stored wire
        // and not from any earlier in-memory value.
        val previewResponse = DirectInviteCodec.decodeInspectResponse(inspect.exactBytes(), NativeDirectInviteRawUtf8Verifier)
            ?: return null
        val capability = DirectInviteCodec.capabilityFromVerifiedCreate(previewResponse.signedCreate) ?: return null
        // ownerAddress may be null. The inner elvis returns null from the whole function in that
        // case, and so does a null contact id.
        val localContact = DirectInviteRecoveryV3CompletionHashes.localContactId(capability.ownerAddress ?: return null) ?: return null
        // The status is ClaimResponseAuthenticated and the hash is SHA-256 over the receipt's
        // canonical JSON in UTF-8. The other fields start as null and 0L.
        val verification = DirectInviteRecoveryV3ReceiptVerification(
            DirectInviteRecoveryV3ReceiptStatus.ClaimResponseAuthenticated,
            DirectInviteRecoveryV3CompletionHashes.sha256(response.value.receipt.canonicalJson().toByteArray(StandardCharsets.UTF_8)),
            null, null, null, 0L)
        return current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored,
            authenticatedResponses = DirectInviteRecoveryV3AuthenticatedResponses(null, inspect,
                DirectInviteRecoveryV3ExactWire(response.exactResponseBytes())),
            receiptVerification = verification,
            materialization = DirectInviteRecoveryV3Materialization(
                DirectInviteRecoveryV3MaterializationStatus.Prepared,
                localContact,
                null,
                false,
                DirectInviteRecoveryV3PeerBarrierState.Blocked))
    }

    /**
     * Builds the owner handoff, only from ClaimantReceiptStored. It stores the handoff, the
     * validated plaintext wrapper and the outer payload as exact wires in a fresh transport record
     * whose counters are 0L and whose result is None.
     */
    fun claimantHandoffBuilt(current: DirectInviteRecoveryV3Record, exactOwnerHandoff: ByteArray, exactPlaintextWrapper: ByteArray, exactOuterPayloadWire: ByteArray, expectedFullAlias: String, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        if (current.role != DirectInviteRecoveryV3Role.Claimant || current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantReceiptStored) return null
        val wire = DirectInviteRecoveryV3ExactWire(exactOwnerHandoff)
        // Any validation result other than Verified fails the safe cast and returns null. The
        // stored wrapper is the validator's exactWrapperWire, not the raw argument.
        val validated = (DirectInviteRecoveryV3PlaintextWrapperValidator.validateExact(exactPlaintextWrapper, wire) as?
            DirectInviteRecoveryV3WrapperValidationResult.Verified) ?: return null
        val outer = DirectInviteRecoveryV3ExactWire(exactOuterPayloadWire)
        // The alias hash uses US_ASCII, so any non-ASCII characters are encoded as '?' before
        // hashing. The route starts as OutboundExpected.
        return current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
            ownerHandoff = wire,
            handoffTransport = DirectInviteRecoveryV3HandoffTransport(
                expectedFullAlias,
                null,
                DirectInviteRecoveryV3RouteObservation.OutboundExpected,
                DirectInviteRecoveryV3CompletionHashes.sha256(expectedFullAlias.toByteArray(StandardCharsets.US_ASCII)),
                null,
                wire.exactBytes(),
                validated.exactWrapperWire,
                outer,
                null, null, null, null, null, null, 0L, 0L, null,
                DirectInviteRecoveryV3TransportResult.None))
    }

    /**
     * Records that the handoff is waiting for funding, while staying in ClaimantHandoffBuilt. It
     * is allowed only before enqueue, with no preparedTxId set. The Long.MAX_VALUE guard keeps the
     * increment from overflowing. For example, attemptCount 2 becomes 3, with nextAttempt set to
     * now and the result set to Retryable.
     */
    fun claimantHandoffFundingPending(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val transport = current.handoffTransport ?: return null
        return if (current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt ||
            transport.enqueuedAtEpochMs != null || transport.preparedTxId != null || transport.attemptCount == Long.MAX_VALUE) null
        else current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt,
            handoffDeliveryStatus = DirectInviteRecoveryV3DeliveryStatus.NotEnqueued,
            handoffTransport = transport.rebuilt(attemptCount = transport.attemptCount + 1,
                nextAttemptAtEpochMs = nowEpochMs,
                lastTransportResult = DirectInviteRecoveryV3TransportResult.Retryable))
    }

    /**
     * Moves the handoff to ClaimantHandoffEnqueued with delivery PendingLocal. It stores the
     * enqueue time, the expiry and the transaction id, counts one more attempt, and clears the
     * next-attempt time.
     */
    fun claimantHandoffEnqueued(current: DirectInviteRecoveryV3Record, nowEpochMs: Long, expiresAtEpochMs: Long, preparedTxId: String): DirectInviteRecoveryV3Record? {
        val transport = current.handoffTransport ?: return null
        // Expiry must be strictly later than now: with now 1000, expiresAtEpochMs 1000 is refused
        // and 1001 is accepted. The id must pass isSha256.
        return if (current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt ||
            expiresAtEpochMs <= nowEpochMs ||
            !DirectInviteRecoveryV3CompletionHashes.isSha256(preparedTxId) ||
            transport.attemptCount == Long.MAX_VALUE) null
        else current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
            handoffDeliveryStatus = DirectInviteRecoveryV3DeliveryStatus.PendingLocal,
            handoffTransport = transport.rebuilt(enqueuedAtEpochMs = nowEpochMs, expiresAtEpochMs = expiresAtEpochMs,
                preparedTxId = preparedTxId, attemptCount = transport.attemptCount + 1,
                nextAttemptAtEpochMs = null,
                lastTransportResult = DirectInviteRecoveryV3TransportResult.None))
    }

    /**
     * Accepts delivery only when the prepared, submitted and observed ids are all the same string.
     * claimantSubmitted does not have to come first; only the enqueued phase is checked.
     */
    fun claimantAccepted(current: DirectInviteRecoveryV3Record, submittedTxId: String, observedTxId: String, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val transport = current.handoffTransport ?: return null
        // Any mismatch between the three ids leaves the record unchanged and returns null.
        return if (current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued ||
            transport.preparedTxId != submittedTxId ||
            submittedTxId != observedTxId) null
        else current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantAcceptedPendingMaterialization,
            handoffDeliveryStatus = DirectInviteRecoveryV3DeliveryStatus.Accepted,
            handoffTransport = transport.rebuilt(submittedTxId = submittedTxId, observedTxId = observedTxId,
                observedPayloadSha256 = transport.outerPayloadWire.wireSha256,
                dedupeRevision = maxOf(1L, transport.dedupeRevision + 1),
                lastTransportResult = DirectInviteRecoveryV3TransportResult.Accepted))
    }

    /**
     * Records the submitted transaction id without changing the phase. It must equal preparedTxId
     * and pass isSha256, so repeated calls with the same id are accepted.
     */
    fun claimantSubmitted(current: DirectInviteRecoveryV3Record, submittedTxId: String, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
        val transport = current.handoffTransport ?: return null
        return if (current.flowPhase != DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued ||
            transport.preparedTxId != submittedTxId ||
            !DirectInviteRecoveryV3CompletionHashes.isSha256(submittedTxId)) null
        else current.nextClaimant(nowEpochMs, DirectInviteRecoveryV3FlowPhase.ClaimantHandoffEnqueued,
            handoffTransport = transport.rebuilt(submittedTxId = submittedTxId))
    }

    // Record id derived from the SHA-256 of the opaque id, so it is stable across retries.
    private fun stableRecordId(prefix: String, opaqueId: String): String =
        "$prefix-${DirectInviteRecoveryV3CompletionHashes.sha256(opaqueId.toByteArray(StandardCharsets.UTF_8))}"
}
