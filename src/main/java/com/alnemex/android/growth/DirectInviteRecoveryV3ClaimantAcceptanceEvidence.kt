/*
 * Holds the values a claimant acceptance step needs. A private provenance token, checked by object
 * identity, shows whether the factory built the instance.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.WalletGuardIdentity

internal class DirectInviteRecoveryV3ClaimantAcceptanceEvidence(
    val recordId: String,
    val recordRevision: Long,
    val expectedVaultRevision: Long,
    val canonicalRecordSha256: String,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val walletIdentity: WalletGuardIdentity,
    val observedTransactionId: String,
    val observedOuterPayloadSha256: String,
    val dedupeRevision: Long,
    val localContactIdHash: String,
    private val provenance: Any,
) {
    /**
     * True only when provenance is the very same object as DIRECT_INVITE_D6_ACCEPTANCE_PROVENANCE;
     * an equal but distinct object still gives false.
     */
    val isFactoryProduced: Boolean
        get() = provenance === DIRECT_INVITE_D6_ACCEPTANCE_PROVENANCE
}
