/*
 * Builds and advances owner-role direct-invite recovery records. ownerPausedBeforeRaw creates the
 * record at the owner gate, and ownerRawVerified moves it to receipt-verify pending once the
 * submitted transaction id matches. ownerSecurityTerminal ends any owner record with its payloads
 * cleared. Every function returns a nullable record, and null means a precondition or validation
 * failed and no new record was built.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

/**
 * Owner record for an intercepted handoff whose raw transaction is not yet verified: paused at the
 * owner gate with an unobserved route and a retryable receipt check. Null when the inputs do not
 * make a valid record.
 */
internal fun ownerPausedBeforeRaw(
    handle: ActiveWalletGuardHandle,
    transactionId: String,
    sender: String,
    alias: String,
    outerWire: DirectInviteRecoveryV3ExactWire,
    plaintextWrapper: DirectInviteRecoveryV3ExactWire,
    innerPayload: DirectInviteRecoveryV3ExactWire,
    bootstrapCiphertext: DirectInviteRecoveryV3ExactWire,
    slug: String,
    receiptVerifyRequest: DirectInviteRecoveryV3ExactWire,
    receiptBindingHash: String,
    nowEpochMs: Long,
): DirectInviteRecoveryV3Record? {
    // A non-positive clock or wallet generation gives no record. For example, nowEpochMs = 0
    // returns null before any hashing.
    if (nowEpochMs <= 0 || handle.generation <= 0) return null
    // The id comes from the transaction and its exact payload, so a replay maps to the same record.
    val dedupe = DirectInviteRecoveryV3CompletionHashes.inboundDedupe(transactionId, outerWire.wireSha256) ?: return null
    // A sender that the peer-binding hash rejects also yields null.
    val peerBindingHash = DirectInviteRecoveryV3CompletionHashes.peerBinding(sender) ?: return null
    // The transport starts with the route unobserved, only the submitted id set, zero attempts and
    // zero dedupe revision, and a Retryable last result. ownerRawVerified fills in the observed
    // fields later.
    val transport = DirectInviteRecoveryV3HandoffTransport(
        expectedFullAlias = alias,
        observedFullAlias = null,
        routeObservation = DirectInviteRecoveryV3RouteObservation.IndexerBucketUnobserved,
        routeAliasSha256 = DirectInviteRecoveryV3CompletionHashes.sha256(alias.toByteArray(Charsets.UTF_8)),
        authenticatedContextualSenderBindingHash = null,
        innerPayload = innerPayload.exactBytes(),
        plaintextWrapper = plaintextWrapper,
        outerPayloadWire = outerWire,
        enqueuedAtEpochMs = null,
        expiresAtEpochMs = null,
        preparedTxId = null,
        submittedTxId = transactionId,
        observedTxId = null,
        observedPayloadSha256 = null,
        dedupeRevision = 0L,
        attemptCount = 0L,
        nextAttemptAtEpochMs = null,
        lastTransportResult = DirectInviteRecoveryV3TransportResult.Retryable,
    )
    // The id is owner- followed by the dedupe hash, so the same transaction and outer wire always
    // give the same id. nowEpochMs fills both timestamp slots.
    return DirectInviteRecoveryV3Record(
        "owner-$dedupe", DirectInviteRecoveryV3Role.Owner, handle.walletBindingHash,
        handle.walletRevision, handle.walletSessionEpochHash, 0, DirectInviteRecoveryV3PauseReason.RouteVerificationRetry,
        DirectInviteRecoveryV3FlowPhase.OwnerGatePaused, null, null, peerBindingHash,
        emptyPreparedRequests(), emptyAuthenticatedResponses(), bootstrapCiphertext, innerPayload, transport,
        DirectInviteRecoveryV3ReceiptVerification(
            DirectInviteRecoveryV3ReceiptStatus.Retryable, receiptBindingHash, receiptVerifyRequest, null, null, 1L,
        ),
        notStartedBlockedMaterialization(), null, null, null, nowEpochMs, nowEpochMs, slug,
        DirectInviteRecoveryV3InspectRecovery,
    ).validOrNull()
}

/**
 * The owner record with every payload cleared, ended as a security terminal.
 */
internal fun ownerSecurityTerminal(current: DirectInviteRecoveryV3Record, nowEpochMs: Long): DirectInviteRecoveryV3Record? {
    // Only owner records can be ended here, and any other role gives null.
    if (current.role != DirectInviteRecoveryV3Role.Owner) return null
    val reason = DirectInviteRecoveryV3SecurityReason.CryptographicValidationFailed
    // The revision must still be incrementable and time must not run backwards. At recordRevision
    // Long.MAX_VALUE, or at nowEpochMs 999 against updatedAtEpochMs 1000, the result is null,
    // while equal times are allowed.
    if (current.recordRevision == Long.MAX_VALUE || nowEpochMs < current.updatedAtEpochMs) return null
    // Peer binding, requests, responses, ciphertext, handoff, transport, slug and inspect state
    // are all dropped. Only the reason code and its evidence remain, and the revision rises by
    // one.
    return current.rebuilt(
        recordRevision = current.recordRevision + 1L,
        pauseReason = DirectInviteRecoveryV3PauseReason.None,
        flowPhase = DirectInviteRecoveryV3FlowPhase.OwnerSecurityTerminal,
        peerBindingHash = null,
        preparedRequests = emptyPreparedRequests(),
        authenticatedResponses = emptyAuthenticatedResponses(),
        bootstrapCiphertext = null,
        ownerHandoff = null,
        handoffTransport = null,
        receiptVerification = notStartedReceipt(),
        materialization = securityTerminalMaterialization(),
        securityTerminalReasonCode = reason,
        securityEvidence = safeEvidence(reason),
        legacyTransfer = null,
        updatedAtEpochMs = nowEpochMs,
        inviteSlug = null,
        inspectRecovery = null,
    ).validOrNull()
}

/**
 * A gate-paused owner record whose raw transaction matched: the route is verified from the
 * contextual sender, and the receipt check becomes pending.
 */
internal fun ownerRawVerified(
    current: DirectInviteRecoveryV3Record,
    transactionId: String,
    nowEpochMs: Long,
): DirectInviteRecoveryV3Record? {
    // Only a record still paused at the owner gate advances. A repeat call after success sees
    // OwnerReceiptVerifyPending and returns null.
    if (current.role != DirectInviteRecoveryV3Role.Owner ||
        current.flowPhase != DirectInviteRecoveryV3FlowPhase.OwnerGatePaused
    ) return null
    // The transport and the receipt check must both exist, as ownerPausedBeforeRaw sets them.
    val transport = current.handoffTransport ?: return null
    val receipt = current.receiptVerification ?: return null
    // The raw transaction must be the one the record was submitted under. For example, a record
    // for tx A given tx B returns null.
    if (transport.submittedTxId != transactionId) return null
    // The observed alias is set to the expected alias, and the peer binding becomes the
    // authenticated sender. The submitted id is recorded as observed, with the outer wire's hash.
    // dedupeRevision rises by one, the transport is marked Accepted and the receipt check turns
    // Pending.
    return current.next(
        nowEpochMs, DirectInviteRecoveryV3FlowPhase.OwnerReceiptVerifyPending,
        pauseReason = DirectInviteRecoveryV3PauseReason.None,
        handoffTransport = DirectInviteRecoveryV3HandoffTransport(
            expectedFullAlias = transport.expectedFullAlias,
            observedFullAlias = transport.expectedFullAlias,
            routeObservation = DirectInviteRecoveryV3RouteObservation.RawTxVerified,
            routeAliasSha256 = transport.routeAliasSha256,
            authenticatedContextualSenderBindingHash = current.peerBindingHash,
            innerPayload = transport.innerPayload(),
            plaintextWrapper = transport.plaintextWrapper,
            outerPayloadWire = transport.outerPayloadWire,
            enqueuedAtEpochMs = transport.enqueuedAtEpochMs,
            expiresAtEpochMs = transport.expiresAtEpochMs,
            preparedTxId = transport.preparedTxId,
            submittedTxId = transactionId,
            observedTxId = transactionId,
            observedPayloadSha256 = transport.outerPayloadWire.wireSha256,
            dedupeRevision = transport.dedupeRevision + 1L,
            attemptCount = transport.attemptCount,
            nextAttemptAtEpochMs = null,
            lastTransportResult = DirectInviteRecoveryV3TransportResult.Accepted,
        ),
        receiptVerification = receipt.copy(status = DirectInviteRecoveryV3ReceiptStatus.Pending),
    )
}
