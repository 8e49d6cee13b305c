/*
 * Decides whether a recovery flow can resume on the fast path. This holds only at
 * ClaimantHandoffBuilt, with nothing enqueued and no prepared, submitted or observed transaction
 * id.
 */
package com.alnemex.android.growth

internal object DirectInviteFastResumePolicy {
    fun isCandidate(
        phase: DirectInviteRecoveryV3FlowPhase,
        enqueuedAtEpochMs: Long?,
        preparedTxId: String?,
        submittedTxId: String?,
        observedTxId: String?,
    ): Boolean = phase == DirectInviteRecoveryV3FlowPhase.ClaimantHandoffBuilt &&
        enqueuedAtEpochMs == null && preparedTxId == null && submittedTxId == null &&
        observedTxId == null
}
