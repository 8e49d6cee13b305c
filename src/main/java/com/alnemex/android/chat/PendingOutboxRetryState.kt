/*
 * Retry category that PendingOutboxRetryPolicy.stateFor gives one outbox message.
 */
package com.alnemex.android.chat

enum class PendingOutboxRetryState {
    Retryable,
    Broadcasting,
    Done,
    Stale
}
