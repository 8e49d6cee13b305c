/*
 * Extension predicates check that receipt verification and materialization values each sit in one
 * consistent shape. Each shape pins the status together with which nullable fields are set, the
 * chat flag, the barrier state and the revision counter. The factory functions build starting
 * values those predicates accept: notStartedReceipt satisfies isNotStarted, and
 * securityTerminalMaterialization satisfies isSecurityTerminal. The two rebuilt functions work
 * like copy-with-overrides: every parameter defaults to the receiver's current value, so callers
 * name only the fields they change. Nothing here holds state, and the predicates can be called in
 * any order.
 */
package com.alnemex.android.growth

// Evidence is safe when sizes are non-negative and every present hash is 64 lowercase hex characters.
internal fun DirectInviteRecoveryV3SecurityEvidence.isSafe(): Boolean {
    // The ^ and $ anchors with {64} mean a 63- or 65-character string fails, and so does any
    // uppercase hex digit.
    val hash = Regex("^[0-9a-f]{64}$")
    // A null size passes through ?: true, so only a negative value such as -1 fails. observedTxId
    // is held to the same 64-hex rule as the two hashes. All four checks are ANDed, so one bad
    // field rejects the whole evidence.
    return (measuredPayloadBytes?.let { it >= 0L } ?: true) &&
        (payloadSha256 == null || hash.matches(payloadSha256)) &&
        (routeAliasSha256 == null || hash.matches(routeAliasSha256)) &&
        (observedTxId == null || hash.matches(observedTxId))
}

/**
 * Every slot starts as null, which is the shape the matching isEmpty extension looks for.
 */
fun emptyPreparedRequests() = DirectInviteRecoveryV3PreparedRequests(null, null, null)

fun emptyAuthenticatedResponses() = DirectInviteRecoveryV3AuthenticatedResponses(null, null, null)

/**
 * Status NotStarted, four nulls and revision 0L are exactly the values isNotStarted demands, so a
 * fresh receipt passes that check.
 */
internal fun notStartedReceipt() = DirectInviteRecoveryV3ReceiptVerification(
    DirectInviteRecoveryV3ReceiptStatus.NotStarted, null, null, null, null, 0L
)

/**
 * No contact hash, no timestamp, chat off and barrier Blocked, which matches every condition in
 * isSecurityTerminal.
 */
fun securityTerminalMaterialization() = DirectInviteRecoveryV3Materialization(
    DirectInviteRecoveryV3MaterializationStatus.SecurityTerminal,
    null,
    null,
    false,
    DirectInviteRecoveryV3PeerBarrierState.Blocked
)

/**
 * The values are only passed into the constructor and isSafe is never called here. A non-hex hash
 * therefore still produces an object that isSafe later rejects.
 */
fun safeEvidence(
    reason: DirectInviteRecoveryV3SecurityReason,
    measuredPayloadBytes: Long? = null,
    payloadSha256: String? = null,
    routeAliasSha256: String? = null,
    observedTxId: String? = null
) = DirectInviteRecoveryV3SecurityEvidence(
    reason, measuredPayloadBytes, payloadSha256, routeAliasSha256, observedTxId
)

/**
 * True only when all three request slots are null, so one prepared request makes it false.
 */
internal fun DirectInviteRecoveryV3PreparedRequests.isEmpty() =
    create == null && claim == null && revoke == null

/**
 * The response slots are create, inspect and claim, unlike the request side, which has revoke
 * instead of inspect.
 */
internal fun DirectInviteRecoveryV3AuthenticatedResponses.isEmpty() =
    create == null && inspect == null && claim == null

/**
 * Every field must still hold its initial value. A NotStarted status with revision 1 or with a
 * binding hash present fails.
 */
internal fun DirectInviteRecoveryV3ReceiptVerification.isNotStarted() =
    status == DirectInviteRecoveryV3ReceiptStatus.NotStarted &&
        receiptBindingHash == null &&
        preparedVerificationRequest == null &&
        authenticatedVerificationResponse == null &&
        onlineVerifiedAtEpochMs == null &&
        verificationAttemptRevision == 0L

/**
 * The binding hash is set, but no verification request or response exists yet, and the revision is
 * still 0.
 */
internal fun DirectInviteRecoveryV3ReceiptVerification.isClaimResponseAuthenticated() =
    status == DirectInviteRecoveryV3ReceiptStatus.ClaimResponseAuthenticated &&
        receiptBindingHash != null &&
        preparedVerificationRequest == null &&
        authenticatedVerificationResponse == null &&
        onlineVerifiedAtEpochMs == null &&
        verificationAttemptRevision == 0L

/**
 * Pending and Retryable share one shape: a request is prepared, there is no response and no
 * timestamp, and the revision is at least 1. For example, Retryable with revision 2 and a request
 * set passes, while the same value with revision 0 fails.
 */
internal fun DirectInviteRecoveryV3ReceiptVerification.isPendingOrRetryable() =
    status in setOf(
        DirectInviteRecoveryV3ReceiptStatus.Pending,
        DirectInviteRecoveryV3ReceiptStatus.Retryable
    ) &&
        receiptBindingHash != null &&
        preparedVerificationRequest != null &&
        authenticatedVerificationResponse == null &&
        onlineVerifiedAtEpochMs == null &&
        verificationAttemptRevision > 0L

/**
 * This narrows the shared shape to Pending alone. Its status test is repeated inside
 * isPendingOrRetryable.
 */
internal fun DirectInviteRecoveryV3ReceiptVerification.isPending() =
    status == DirectInviteRecoveryV3ReceiptStatus.Pending && isPendingOrRetryable()

/**
 * Valid and Invalid require every field to be set. A null timestamp makes let return null, and
 * null == true is false, so both null and 0 are rejected.
 */
internal fun DirectInviteRecoveryV3ReceiptVerification.isFinalResult() =
    status in setOf(
        DirectInviteRecoveryV3ReceiptStatus.Valid,
        DirectInviteRecoveryV3ReceiptStatus.Invalid
    ) &&
        receiptBindingHash != null &&
        preparedVerificationRequest != null &&
        authenticatedVerificationResponse != null &&
        onlineVerifiedAtEpochMs?.let { it > 0L } == true &&
        verificationAttemptRevision > 0L

/**
 * isFinalResult already holds the whole shape check, so this adds only the status.
 */
internal fun DirectInviteRecoveryV3ReceiptVerification.isValidResult() =
    status == DirectInviteRecoveryV3ReceiptStatus.Valid && isFinalResult()

/**
 * NotStarted and Prepared differ only in whether localContactIdHash is present. Both keep chat
 * disabled and the barrier Blocked.
 */
internal fun DirectInviteRecoveryV3Materialization.isNotStartedBlocked() =
    status == DirectInviteRecoveryV3MaterializationStatus.NotStarted &&
        localContactIdHash == null &&
        materializedAtEpochMs == null &&
        !chatEnabled &&
        peerBarrierState == DirectInviteRecoveryV3PeerBarrierState.Blocked

internal fun DirectInviteRecoveryV3Materialization.isPreparedBlocked() =
    status == DirectInviteRecoveryV3MaterializationStatus.Prepared &&
        localContactIdHash != null &&
        materializedAtEpochMs == null &&
        !chatEnabled &&
        peerBarrierState == DirectInviteRecoveryV3PeerBarrierState.Blocked

/**
 * The contact hash and the timestamp are both set, yet chat stays disabled while the barrier is
 * ReleasePending.
 */
internal fun DirectInviteRecoveryV3Materialization.isMaterializedReleasePending() =
    status == DirectInviteRecoveryV3MaterializationStatus.Materialized &&
        localContactIdHash != null &&
        materializedAtEpochMs != null &&
        !chatEnabled &&
        peerBarrierState == DirectInviteRecoveryV3PeerBarrierState.ReleasePending

/**
 * This is the only shape with chatEnabled true, and it must be paired with a Released barrier.
 */
internal fun DirectInviteRecoveryV3Materialization.isMaterializedReleased() =
    status == DirectInviteRecoveryV3MaterializationStatus.Materialized &&
        localContactIdHash != null &&
        materializedAtEpochMs != null &&
        chatEnabled &&
        peerBarrierState == DirectInviteRecoveryV3PeerBarrierState.Released

/**
 * The nulls and flags match isNotStartedBlocked exactly, so the status alone tells a terminal
 * value apart from a fresh one.
 */
internal fun DirectInviteRecoveryV3Materialization.isSecurityTerminal() =
    status == DirectInviteRecoveryV3MaterializationStatus.SecurityTerminal &&
        localContactIdHash == null &&
        materializedAtEpochMs == null &&
        !chatEnabled &&
        peerBarrierState == DirectInviteRecoveryV3PeerBarrierState.Blocked

/**
 * An omitted argument keeps the current value, while an explicit null clears a nullable field.
 * None of the shape predicates run here, so the result can be in any state.
 */
internal fun DirectInviteRecoveryV3Record.rebuilt(
    recordId: String = this.recordId,
    role: DirectInviteRecoveryV3Role = this.role,
    walletBindingHash: String = this.walletBindingHash,
    walletRevision: Long = this.walletRevision,
    walletSessionEpochHash: String = this.walletSessionEpochHash,
    recordRevision: Long = this.recordRevision,
    pauseReason: DirectInviteRecoveryV3PauseReason = this.pauseReason,
    flowPhase: DirectInviteRecoveryV3FlowPhase = this.flowPhase,
    claimantFlowPhase: DirectInviteRecoveryV3ClaimantFlowPhase? = this.claimantFlowPhase,
    handoffDeliveryStatus: DirectInviteRecoveryV3DeliveryStatus? = this.handoffDeliveryStatus,
    peerBindingHash: String? = this.peerBindingHash,
    preparedRequests: DirectInviteRecoveryV3PreparedRequests = this.preparedRequests,
    authenticatedResponses: DirectInviteRecoveryV3AuthenticatedResponses = this.authenticatedResponses,
    bootstrapCiphertext: DirectInviteRecoveryV3ExactWire? = this.bootstrapCiphertext,
    ownerHandoff: DirectInviteRecoveryV3ExactWire? = this.ownerHandoff,
    handoffTransport: DirectInviteRecoveryV3HandoffTransport? = this.handoffTransport,
    receiptVerification: DirectInviteRecoveryV3ReceiptVerification? = this.receiptVerification,
    materialization: DirectInviteRecoveryV3Materialization? = this.materialization,
    securityTerminalReasonCode: DirectInviteRecoveryV3SecurityReason? = this.securityTerminalReasonCode,
    securityEvidence: DirectInviteRecoveryV3SecurityEvidence? = this.securityEvidence,
    legacyTransfer: DirectInviteRecoveryV3LegacyTransfer? = this.legacyTransfer,
    createdAtEpochMs: Long = this.createdAtEpochMs,
    updatedAtEpochMs: Long = this.updatedAtEpochMs,
    inviteSlug: String? = this.inviteSlug,
    inspectRecovery: DirectInviteRecoveryV3InspectRecovery? = this.inspectRecovery,
    senderRecipientLabel: String? = this.senderRecipientLabel
) = DirectInviteRecoveryV3Record(
    recordId = recordId,
    role = role,
    walletBindingHash = walletBindingHash,
    walletRevision = walletRevision,
    walletSessionEpochHash = walletSessionEpochHash,
    recordRevision = recordRevision,
    pauseReason = pauseReason,
    flowPhase = flowPhase,
    claimantFlowPhase = claimantFlowPhase,
    handoffDeliveryStatus = handoffDeliveryStatus,
    peerBindingHash = peerBindingHash,
    preparedRequests = preparedRequests,
    authenticatedResponses = authenticatedResponses,
    bootstrapCiphertext = bootstrapCiphertext,
    ownerHandoff = ownerHandoff,
    handoffTransport = handoffTransport,
    receiptVerification = receiptVerification,
    materialization = materialization,
    securityTerminalReasonCode = securityTerminalReasonCode,
    securityEvidence = securityEvidence,
    legacyTransfer = legacyTransfer,
    createdAtEpochMs = createdAtEpochMs,
    updatedAtEpochMs = updatedAtEpochMs,
    inviteSlug = inviteSlug,
    inspectRecovery = inspectRecovery,
    senderRecipientLabel = senderRecipientLabel
)

/**
 * innerPayload defaults to the result of calling innerPayload() on the receiver, and that array
 * goes to the constructor unchanged. Non-null fields such as expectedFullAlias can be replaced but
 * never cleared.
 */
fun DirectInviteRecoveryV3HandoffTransport.rebuilt(
    expectedFullAlias: String = this.expectedFullAlias,
    observedFullAlias: String? = this.observedFullAlias,
    routeObservation: DirectInviteRecoveryV3RouteObservation = this.routeObservation,
    routeAliasSha256: String = this.routeAliasSha256,
    authenticatedContextualSenderBindingHash: String? =
        this.authenticatedContextualSenderBindingHash,
    innerPayload: ByteArray = this.innerPayload(),
    plaintextWrapper: DirectInviteRecoveryV3ExactWire = this.plaintextWrapper,
    outerPayloadWire: DirectInviteRecoveryV3ExactWire = this.outerPayloadWire,
    enqueuedAtEpochMs: Long? = this.enqueuedAtEpochMs,
    expiresAtEpochMs: Long? = this.expiresAtEpochMs,
    preparedTxId: String? = this.preparedTxId,
    submittedTxId: String? = this.submittedTxId,
    observedTxId: String? = this.observedTxId,
    observedPayloadSha256: String? = this.observedPayloadSha256,
    dedupeRevision: Long = this.dedupeRevision,
    attemptCount: Long = this.attemptCount,
    nextAttemptAtEpochMs: Long? = this.nextAttemptAtEpochMs,
    lastTransportResult: DirectInviteRecoveryV3TransportResult = this.lastTransportResult
) = DirectInviteRecoveryV3HandoffTransport(
    expectedFullAlias = expectedFullAlias,
    observedFullAlias = observedFullAlias,
    routeObservation = routeObservation,
    routeAliasSha256 = routeAliasSha256,
    authenticatedContextualSenderBindingHash = authenticatedContextualSenderBindingHash,
    innerPayload = innerPayload,
    plaintextWrapper = plaintextWrapper,
    outerPayloadWire = outerPayloadWire,
    enqueuedAtEpochMs = enqueuedAtEpochMs,
    expiresAtEpochMs = expiresAtEpochMs,
    preparedTxId = preparedTxId,
    submittedTxId = submittedTxId,
    observedTxId = observedTxId,
    observedPayloadSha256 = observedPayloadSha256,
    dedupeRevision = dedupeRevision,
    attemptCount = attemptCount,
    nextAttemptAtEpochMs = nextAttemptAtEpochMs,
    lastTransportResult = lastTransportResult
)
