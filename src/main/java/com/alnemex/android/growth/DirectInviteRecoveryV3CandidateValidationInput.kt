/*
 * Carries everything one candidate validation needs as one immutable value: the authenticated
 * candidate, its trusted context, the expected record and vault revisions, the authority guard
 * context, the current wallet handle and the candidate vault's record count.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity

/**
 * Omitted optional evidence defaults to null, and measuredSizes defaults to a freshly built
 * instance.
 */
internal data class DirectInviteRecoveryV3CandidateValidationInput(
    val candidate: DirectInviteRecoveryV3AuthenticatedCandidate,
    val trustedContext: DirectInviteRecoveryV3TrustedCandidateContext,
    val lastAuthenticatedValidRecord: DirectInviteRecoveryV3Record? = null,
    val expectedRecordRevision: Long,
    val expectedVaultRevision: Long,
    val authority: DirectInviteRecoveryV3AuthorityGuardContext,
    val currentHandle: ActiveWalletGuardHandle,
    val authenticatedWalletIdentity: WalletGuardIdentity? = null,
    val expectedPeerBindingEvidence: DirectInviteRecoveryV3ExpectedPeerBindingEvidence? = null,
    val measuredSizes: DirectInviteRecoveryV3MeasuredSizeEvidence = DirectInviteRecoveryV3MeasuredSizeEvidence(),
    val candidateVaultRecordCount: Int,
)
