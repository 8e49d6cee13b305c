package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

/**
 * Post-local CAS source. The factory returns one only for the exact post-local
 * confirmation shapes; wrong-wallet, wrong-record and hash mismatches yield none.
 */
internal class DirectInviteRecoveryV3PostLocalCasSource(
    val expectedHandle: ActiveWalletGuardHandle,
    val candidate: DirectInviteRecoveryV3ValidatedCandidate,
    val localEvidence: DirectInviteRecoveryV3LocalMaterializationEvidence,
    val confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
    private val provenance: Any
) {
    /**
     * True only when the marker passed in is the shared provenance object itself, compared by
     * identity, so a source built any other way reports false.
     */
    val isFactoryProduced: Boolean
        get() = provenance === DIRECT_INVITE_D6_POST_LOCAL_PROVENANCE
}
