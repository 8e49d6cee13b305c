/*
 * Immutable evidence that a recovery record may be materialized locally, tying record identity and
 * revision to wallet, peer, transaction and hash values. A provenance token compared by reference
 * gates both checks.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentity

class DirectInviteRecoveryV3LocalMaterializationEvidence(
    val role: DirectInviteRecoveryV3Role,
    val recordId: String,
    val recordRevision: Long,
    val expectedVaultRevision: Long,
    val canonicalRecordSha256: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val walletIdentity: WalletGuardIdentity,
    val canonicalPeerAddress: String,
    val suggestedDisplayName: String?,
    val transactionId: String,
    val outerPayloadSha256: String,
    val inboundDedupeHash: String,
    val localContactIdHash: String,
    private val previousRevisionSnapshotAllowed: Boolean,
    private val provenance: Any,
) {
    // Only instances carrying the factory's provenance token (by identity) count as factory-produced.
    fun isFactoryProduced(): Boolean = provenance === DIRECT_INVITE_D6_LOCAL_MATERIALIZATION_PROVENANCE

    /**
     * Both the factory provenance and the stored flag must hold, so a flag set on a hand-built
     * instance is ignored.
     */
    fun allowsPreviousRevisionSnapshot(): Boolean = isFactoryProduced() && previousRevisionSnapshotAllowed
}
