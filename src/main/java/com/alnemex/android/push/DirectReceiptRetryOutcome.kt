/*
 * Possible results of a single direct receipt retry attempt.
 */
package com.alnemex.android.push

enum class DirectReceiptRetryOutcome {
    Accepted,
    RetryPending,
    ParkedOwner,
    PeerParked,
    GatePaused,
    Superseded,
}
