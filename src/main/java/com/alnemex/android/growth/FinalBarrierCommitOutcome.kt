/*
 * Closed set of final barrier commit results, so a when over it can be exhaustive. Committed also
 * carries the next record revision, and the six data objects carry no payload.
 */
package com.alnemex.android.growth

internal sealed interface FinalBarrierCommitOutcome {
    /**
     * This is a plain class, not a data class, so equality is by reference.
     */
    class Committed(
        val nextRecordRevision: Long,
        val expectation: LocalProofExpectation,
    ) : FinalBarrierCommitOutcome

    class AlreadyComplete(
        val expectation: LocalProofExpectation,
    ) : FinalBarrierCommitOutcome

    data object GateOff : FinalBarrierCommitOutcome

    data object SessionAdoptionRequired : FinalBarrierCommitOutcome

    data object GuardRejected : FinalBarrierCommitOutcome

    data object Conflict : FinalBarrierCommitOutcome

    data object Retryable : FinalBarrierCommitOutcome

    data object SecurityLocked : FinalBarrierCommitOutcome
}
