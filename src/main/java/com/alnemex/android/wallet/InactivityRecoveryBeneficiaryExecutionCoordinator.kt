package com.alnemex.android.wallet

/**
 * Always throws, and returning Nothing lets callers use it in expression position, such as after
 * an elvis.
 */
internal fun executionFailure(
    failure: InactivityRecoveryBeneficiaryExecutionFailure,
): Nothing = throw InactivityRecoveryBeneficiaryExecutionException(failure)
