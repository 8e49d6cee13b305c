/*
 * Enumerates five named outcomes for a fast receipt retry.
 */
package com.alnemex.android.fast

internal enum class FastReceiptRetryOutcome { Accepted, RetryPending, ParkedOwner, GatePaused, Superseded }
