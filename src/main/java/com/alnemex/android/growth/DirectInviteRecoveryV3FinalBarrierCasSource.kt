/*
 * Bundles the inputs of a final barrier CAS with a private provenance object.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal class DirectInviteRecoveryV3FinalBarrierCasSource(
    val expectedHandle: ActiveWalletGuardHandle,
    val candidate: DirectInviteRecoveryV3ValidatedCandidate,
    val releaseEvidence: DirectInviteRecoveryV3BarrierReleaseEvidence,
    val confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
    private val provenance: Any
) {
    /**
     * This is an identity check against the marker constant, so instances built with any other
     * object report false.
     */
    val isFactoryProduced: Boolean
        get() = provenance === DIRECT_INVITE_D6_FINAL_BARRIER_PROVENANCE
}
