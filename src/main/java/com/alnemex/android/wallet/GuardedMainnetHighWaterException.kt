/*
 * Unchecked exception whose message is its failure reason's wire string.
 */
package com.alnemex.android.wallet

class GuardedMainnetHighWaterException(
    val reason: GuardedMainnetHighWaterFailure,
    cause: Throwable? = null,
) : IllegalStateException(reason.wireValue, cause)
