/*
 * Carries a rejection's failure code as an IllegalStateException, optionally wrapping the adapter
 * error behind it.
 */
package com.alnemex.android.wallet

class InactivityRecoveryBeneficiaryExecutionException internal constructor(
    val failure: InactivityRecoveryBeneficiaryExecutionFailure,
    cause: Throwable? = null,
) : IllegalStateException(
    "Inactivity recovery beneficiary execution rejected: $failure",
    cause,
)
