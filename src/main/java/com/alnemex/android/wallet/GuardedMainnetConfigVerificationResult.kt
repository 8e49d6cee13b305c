/*
 * Models a verification outcome as either an accepted verified config or a rejection with one
 * reason, so `when` checks can be exhaustive.
 */
package com.alnemex.android.wallet

sealed interface GuardedMainnetConfigVerificationResult {
    data class Accepted(
        val config: VerifiedGuardedMainnetConfig,
    ) : GuardedMainnetConfigVerificationResult

    data class Rejected(
        val reason: GuardedMainnetConfigRejection,
    ) : GuardedMainnetConfigVerificationResult
}
