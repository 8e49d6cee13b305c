/*
 * Builds successor versions of a recovery record. Each transition starts from the current record,
 * overrides only the fields the caller passes, raises the revision by one and stamps the new time,
 * then keeps the result only if the record semantics accept it. nextClaimant is the claimant-side
 * entry point: it maps the general flow phase to its claimant counterpart through the wire value
 * and then delegates to next. A rejected transition returns null, so callers must read null as "no
 * new record". notStartedBlockedMaterialization supplies the starting materialization value.
 */
package com.alnemex.android.growth

/**
 * Returns the same instance when isValid accepts it and null otherwise. next uses it as its final
 * gate, so a transition never hands back a record the semantics reject.
 */
internal fun DirectInviteRecoveryV3Record.validOrNull(): DirectInviteRecoveryV3Record? =
    takeIf { DirectInviteRecoveryV3RecordSemantics.isValid(it) }

/**
 * Every optional argument defaults to this record's current value except pauseReason, which
 * defaults to None. A claimant transition therefore clears any existing pause unless the caller
 * passes one explicitly. runCatching also turns an exception from fromWire into null, so an
 * unmapped phase ends here before the revision changes.
 */
internal fun DirectInviteRecoveryV3Record.nextClaimant(
    nowEpochMs: Long,
    flowPhase: DirectInviteRecoveryV3FlowPhase,
    pauseReason: DirectInviteRecoveryV3PauseReason = DirectInviteRecoveryV3PauseReason.None,
    handoffDeliveryStatus: DirectInviteRecoveryV3DeliveryStatus? = this.handoffDeliveryStatus,
    peerBindingHash: String? = this.peerBindingHash,
    preparedRequests: DirectInviteRecoveryV3PreparedRequests = this.preparedRequests,
    authenticatedResponses: DirectInviteRecoveryV3AuthenticatedResponses = this.authenticatedResponses,
    bootstrapCiphertext: DirectInviteRecoveryV3ExactWire? = this.bootstrapCiphertext,
    ownerHandoff: DirectInviteRecoveryV3ExactWire? = this.ownerHandoff,
    handoffTransport: DirectInviteRecoveryV3HandoffTransport? = this.handoffTransport,
    receiptVerification: DirectInviteRecoveryV3ReceiptVerification? = this.receiptVerification,
    materialization: DirectInviteRecoveryV3Materialization? = this.materialization,
    legacyTransfer: DirectInviteRecoveryV3LegacyTransfer? = this.legacyTransfer,
    inspectRecovery: DirectInviteRecoveryV3InspectRecovery? = this.inspectRecovery,
): DirectInviteRecoveryV3Record? {
    // Flow phases without a claimant-side counterpart yield no transition.
    val phase = runCatching { DirectInviteRecoveryV3ClaimantFlowPhase.fromWire(flowPhase.wireValue) }
        .getOrNull() ?: return null
    // inviteSlug is not a parameter here, so it carries over from this record.
    return next(
        nowEpochMs = nowEpochMs,
        flowPhase = flowPhase,
        claimantFlowPhase = phase,
        pauseReason = pauseReason,
        handoffDeliveryStatus = handoffDeliveryStatus,
        peerBindingHash = peerBindingHash,
        preparedRequests = preparedRequests,
        authenticatedResponses = authenticatedResponses,
        bootstrapCiphertext = bootstrapCiphertext,
        ownerHandoff = ownerHandoff,
        handoffTransport = handoffTransport,
        receiptVerification = receiptVerification,
        materialization = materialization,
        legacyTransfer = legacyTransfer,
        inspectRecovery = inspectRecovery,
    )
}

/**
 * Returns null when the revision is already Long.MAX_VALUE or when the clock is earlier than
 * updatedAtEpochMs; an equal time is accepted. For example, revision 7 updated at 1000 called with
 * now 1000 gives revision 8 stamped 1000, while now 999 gives null. claimantFlowPhase defaults to
 * the current one, so a general transition keeps it unless it is passed.
 */
internal fun DirectInviteRecoveryV3Record.next(
    nowEpochMs: Long,
    flowPhase: DirectInviteRecoveryV3FlowPhase,
    claimantFlowPhase: DirectInviteRecoveryV3ClaimantFlowPhase? = this.claimantFlowPhase,
    pauseReason: DirectInviteRecoveryV3PauseReason = this.pauseReason,
    handoffDeliveryStatus: DirectInviteRecoveryV3DeliveryStatus? = this.handoffDeliveryStatus,
    peerBindingHash: String? = this.peerBindingHash,
    preparedRequests: DirectInviteRecoveryV3PreparedRequests = this.preparedRequests,
    authenticatedResponses: DirectInviteRecoveryV3AuthenticatedResponses = this.authenticatedResponses,
    bootstrapCiphertext: DirectInviteRecoveryV3ExactWire? = this.bootstrapCiphertext,
    ownerHandoff: DirectInviteRecoveryV3ExactWire? = this.ownerHandoff,
    handoffTransport: DirectInviteRecoveryV3HandoffTransport? = this.handoffTransport,
    receiptVerification: DirectInviteRecoveryV3ReceiptVerification? = this.receiptVerification,
    materialization: DirectInviteRecoveryV3Materialization? = this.materialization,
    legacyTransfer: DirectInviteRecoveryV3LegacyTransfer? = this.legacyTransfer,
    inviteSlug: String? = this.inviteSlug,
    inspectRecovery: DirectInviteRecoveryV3InspectRecovery? = this.inspectRecovery,
): DirectInviteRecoveryV3Record? {
    // The revision must not overflow and time must not move backwards.
    if (recordRevision == Long.MAX_VALUE || nowEpochMs < updatedAtEpochMs) return null
    // Validation runs on the fully rebuilt record, so any combination of overrides that isValid
    // rejects discards the whole transition, including the revision bump.
    return rebuilt(
        recordRevision = recordRevision + 1L,
        flowPhase = flowPhase,
        claimantFlowPhase = claimantFlowPhase,
        pauseReason = pauseReason,
        handoffDeliveryStatus = handoffDeliveryStatus,
        peerBindingHash = peerBindingHash,
        preparedRequests = preparedRequests,
        authenticatedResponses = authenticatedResponses,
        bootstrapCiphertext = bootstrapCiphertext,
        ownerHandoff = ownerHandoff,
        handoffTransport = handoffTransport,
        receiptVerification = receiptVerification,
        materialization = materialization,
        legacyTransfer = legacyTransfer,
        inviteSlug = inviteSlug,
        inspectRecovery = inspectRecovery,
        updatedAtEpochMs = nowEpochMs,
    ).validOrNull()
}

/**
 * Starting materialization: not started, no contact hash or time, chat off, and the peer barrier
 * Blocked.
 */
internal fun notStartedBlockedMaterialization(): DirectInviteRecoveryV3Materialization =
    DirectInviteRecoveryV3Materialization(
        status = DirectInviteRecoveryV3MaterializationStatus.NotStarted,
        localContactIdHash = null,
        materializedAtEpochMs = null,
        chatEnabled = false,
        peerBarrierState = DirectInviteRecoveryV3PeerBarrierState.Blocked,
    )
