/*
 * Builds a final barrier CAS source through a chain of factories and returns null at the first
 * failed step instead of throwing. The candidate's role picks how local materialization evidence
 * is built. Release evidence is then built from that evidence and the confirmation, and only after
 * that are the handle, barrier state and exact JSON strings compared. Each source this returns
 * gets the marker provenance, which is what makes its isFactoryProduced true.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteRawUtf8Verifier
import com.alnemex.android.wallet.ActiveWalletGuardHandle

/**
 * Builds a final barrier CAS source only when the release evidence matches the expected
 * handle and a blocked local confirmation with the same barrier and dedupe JSON. Owner
 * recovery needs a receipt-committed permit; senders never qualify.
 */
internal object DirectInviteRecoveryV3FinalBarrierCasSourceFactory {
    fun create(
        expectedHandle: ActiveWalletGuardHandle,
        candidate: DirectInviteRecoveryV3ValidatedCandidate,
        confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
        verifier: DirectInviteRawUtf8Verifier
    ): DirectInviteRecoveryV3FinalBarrierCasSource? {
        // Sender maps to null, and the trailing ?: return null turns that, or a null from either
        // evidence factory, into a null result.
        val evidence = when (candidate.record.role) {
            DirectInviteRecoveryV3Role.Sender -> null
            DirectInviteRecoveryV3Role.Claimant ->
                DirectInviteRecoveryV3LocalMaterializationEvidenceFactory.fromClaimant(
                    candidate = candidate,
                    verifier = verifier
                )
            DirectInviteRecoveryV3Role.Owner -> {
                // The owner path needs the permit before its evidence is built, so a null permit
                // exits at once.
                val permit = DirectInviteRecoveryV3ReceiptCommittedPermitFactory
                    .fromDurableRestart(candidate, verifier) ?: return null
                DirectInviteRecoveryV3LocalMaterializationEvidenceFactory.fromOwnerCommitted(
                    candidate = candidate,
                    permit = permit,
                    verifier = verifier
                )
            }
        } ?: return null
        val releaseEvidence = DirectInviteRecoveryV3BarrierReleaseEvidenceFactory.create(
            candidate = candidate,
            localEvidence = evidence,
            confirmation = confirmation
        ) ?: return null
        // A single mismatch is enough to reject: for example, a confirmation whose barrier state
        // is not Blocked returns null even when both JSON strings match.
        if (!releaseEvidence.authority.matches(expectedHandle) ||
            confirmation.barrierState != DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked ||
            confirmation.exactBarrierJson != releaseEvidence.exactBarrierJson() ||
            confirmation.exactDedupeJson != releaseEvidence.exactDedupeJson()
        ) {
            return null
        }
        return DirectInviteRecoveryV3FinalBarrierCasSource(
            expectedHandle = expectedHandle,
            candidate = candidate,
            releaseEvidence = releaseEvidence,
            confirmation = confirmation,
            provenance = DIRECT_INVITE_D6_FINAL_BARRIER_PROVENANCE
        )
    }
}
