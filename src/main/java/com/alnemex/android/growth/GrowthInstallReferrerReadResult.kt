/*
 * Outcome of one referrer read: the raw string when it is available, or an unavailable result
 * marked as retryable or final.
 */
package com.alnemex.android.growth

sealed interface GrowthInstallReferrerReadResult {
    class Available(val rawReferrer: String) : GrowthInstallReferrerReadResult
    data object RetryableUnavailable : GrowthInstallReferrerReadResult
    data object FinalUnavailable : GrowthInstallReferrerReadResult
}
