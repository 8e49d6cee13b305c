/*
 * Declares a throwing helper that wraps a failure reason in GuardedMainnetHighWaterException.
 */
package com.alnemex.android.wallet

internal fun guardedMainnetHighWaterFailure(
    reason: GuardedMainnetHighWaterFailure,
    cause: Throwable? = null,
): Nothing = throw GuardedMainnetHighWaterException(reason, cause)
