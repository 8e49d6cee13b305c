/*
 * Abstracts the two vault calls the effect needs: loading a record under an expected wallet guard
 * handle, and a compare-and-retain keyed by the expected vault revision, record revision and
 * canonical hash.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal interface DirectInviteRecoveryV3EffectVaultPort {
    fun load(expectedHandle: ActiveWalletGuardHandle, recordId: String): DirectInviteRecoveryV3LoadOutcome

    fun compareAndRetain(
        expectedHandle: ActiveWalletGuardHandle,
        expectedVaultRevision: Long,
        recordId: String,
        expectedRecordRevision: Long,
        expectedCanonicalRecordSha256: String,
    ): DirectInviteRecoveryV3CompareAndRetainOutcome
}
