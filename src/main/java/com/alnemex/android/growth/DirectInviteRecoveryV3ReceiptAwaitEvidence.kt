package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentity

/**
 * Receipt-await evidence for direct invite recovery. Only instances that carry the factory
 * provenance marker can be reduced for network use.
 */
internal class DirectInviteRecoveryV3ReceiptAwaitEvidence(
    val recordId: String,
    val recordRevision: Long,
    val expectedVaultRevision: Long,
    val canonicalRecordSha256: String,
    val planDigestSha256: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val walletIdentity: WalletGuardIdentity,
    val transientContextualSender: String,
    val requestedTransactionId: String,
    val observedOuterPayloadSha256: String,
    val expectedFullAlias: String,
    val routeAliasSha256: String,
    val peerBindingHash: String,
    val canonicalPeerAddress: String,
    val bootstrapCiphertextSha256: String,
    val localContactIdHash: String,
    val receiptBindingHash: String,
    val verificationAttemptRevision: Long,
    val inviteSlug: String,
    exactRequest: DirectInviteRecoveryV3ExactWire,
    val sourceRecordUpdatedAtEpochMs: Long,
    private val provenance: Any,
) {
    /**
     * Kept as an instance built here from the caller's bytes, not the caller's own instance;
     * exactRequest() and exactRequestSha256 both read this one.
     */
    private val frozenExactRequest: DirectInviteRecoveryV3ExactWire =
        DirectInviteRecoveryV3ExactWire(exactRequest.exactBytes())

    /** Returns a defensive copy of the exact request. */
    fun exactRequest(): DirectInviteRecoveryV3ExactWire =
        DirectInviteRecoveryV3ExactWire(frozenExactRequest.exactBytes())

    /** Hash of the frozen exact request. */
    val exactRequestSha256: String
        get() = frozenExactRequest.wireSha256

    /**
     * Reference identity (===), not equality, so only the marker object itself passes, and a value
     * that merely equals it fails.
     */
    fun isFactoryProduced(): Boolean = provenance === DIRECT_INVITE_D6_RECEIPT_AWAIT_PROVENANCE

    /** Projects this evidence for network use; null unless it was factory-produced. */
    fun reduceForNetwork(): DirectInviteRecoveryV3ReceiptNetworkProjection? {
        // Evidence without the marker returns null instead of a projection, so callers must handle
        // null.
        if (!isFactoryProduced()) return null
        return DirectInviteRecoveryV3ReceiptNetworkProjection.fromAwaitEvidence(this)
    }
}
