/*
 * Tallies from one drain pass; every count defaults to zero, and nextAttemptAtMillis may be null.
 */
package com.alnemex.android.groups

data class GroupsFastFeedOutboxDrainResult(
    val attempted: Int = 0,
    val appended: Int = 0,
    val retryable: Int = 0,
    val failed: Int = 0,
    val pending: Int = 0,
    val nextAttemptAtMillis: Long? = null
)
