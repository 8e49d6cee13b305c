/*
 * Holds the complete persisted state of one direct-invite recovery record as read-only properties.
 * The recovery planner reads flowPhase, preparedRequests, inviteSlug, handoffTransport and
 * receiptVerification from it to choose an action. The canonical encoder turns the whole record
 * into bytes.
 */
package com.alnemex.android.growth

/**
 * This is a plain class, not a data class, so two instances compare by identity. Only
 * senderRecipientLabel has a default, which is null, so every other property must be passed at
 * construction.
 */
internal class DirectInviteRecoveryV3Record(
    val recordId: String,
    val role: DirectInviteRecoveryV3Role,
    val walletBindingHash: String,
    val walletRevision: Long,
    val walletSessionEpochHash: String,
    val recordRevision: Long,
    val pauseReason: DirectInviteRecoveryV3PauseReason,
    val flowPhase: DirectInviteRecoveryV3FlowPhase,
    val claimantFlowPhase: DirectInviteRecoveryV3ClaimantFlowPhase?,
    val handoffDeliveryStatus: DirectInviteRecoveryV3DeliveryStatus?,
    val peerBindingHash: String?,
    val preparedRequests: DirectInviteRecoveryV3PreparedRequests,
    val authenticatedResponses: DirectInviteRecoveryV3AuthenticatedResponses,
    val bootstrapCiphertext: DirectInviteRecoveryV3ExactWire?,
    val ownerHandoff: DirectInviteRecoveryV3ExactWire?,
    val handoffTransport: DirectInviteRecoveryV3HandoffTransport?,
    val receiptVerification: DirectInviteRecoveryV3ReceiptVerification?,
    val materialization: DirectInviteRecoveryV3Materialization?,
    val securityTerminalReasonCode: DirectInviteRecoveryV3SecurityReason?,
    val securityEvidence: DirectInviteRecoveryV3SecurityEvidence?,
    val legacyTransfer: DirectInviteRecoveryV3LegacyTransfer?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val inviteSlug: String?,
    val inspectRecovery: DirectInviteRecoveryV3InspectRecovery?,
    val senderRecipientLabel: String? = null,
)
