/*
 * Closed set of fresh post-local lookup results. Found carries a CAS source, Complete carries a
 * LocalProofExpectation, and the five data objects mark outcomes with no payload.
 */
package com.alnemex.android.growth

internal sealed interface FreshPostLocalLookup {
    class Found(
        val source: DirectInviteRecoveryV3PostLocalCasSource,
    ) : FreshPostLocalLookup

    class Complete(
        val expectation: LocalProofExpectation,
    ) : FreshPostLocalLookup

    data object SessionAdoptionRequired : FreshPostLocalLookup

    data object Conflict : FreshPostLocalLookup

    data object GuardRejected : FreshPostLocalLookup

    data object SecurityLocked : FreshPostLocalLookup

    data object GateOff : FreshPostLocalLookup
}
