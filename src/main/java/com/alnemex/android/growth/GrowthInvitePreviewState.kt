/*
 * Lists the invite preview states, each with a camelCase wireName: two ready kinds, terminal
 * outcomes, a loading state and a retryable failure.
 */
package com.alnemex.android.growth

enum class GrowthInvitePreviewState(val wireName: String) {
    Loading("loading"),
    DirectReady("directReady"),
    PublicRequestReady("publicRequestReady"),
    Expired("expired"),
    Revoked("revoked"),
    Consumed("consumed"),
    Unavailable("unavailable"),
    RetryableFailure("retryableFailure"),
}
