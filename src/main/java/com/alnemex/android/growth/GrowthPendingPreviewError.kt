/*
 * Reasons a preview can fail; only Transient marks a retryable failure.
 */
package com.alnemex.android.growth

enum class GrowthPendingPreviewError(val wireName: String) {
    Expired("expired"),
    Revoked("revoked"),
    Consumed("consumed"),
    Unknown("unknown"),
    Transient("transient"),
}
