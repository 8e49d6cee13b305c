/*
 * Sorts local outbox messages into retry states by status and age, and supplies the time cutoffs
 * and batch size for retry scans. stateFor trims and lowercases the status before matching, so "
 * Pending_Local" counts as pending. Only pending messages still inside maxPendingAgeMillis are
 * Retryable. Unknown statuses are Done, so they are never retried.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class PendingOutboxRetryPolicy(
    val maxPendingAgeMillis: Long = 10 * 60 * 1000L,
    val batchLimit: Int = 12,
    val interactivePriorityAgeMillis: Long = defaultInteractivePriorityAgeMillis
) {
    fun retryableCreatedAfterMillis(nowMillis: Long): Long =
        nowMillis - maxPendingAgeMillis

    /**
     * A negative priority age is treated as 0, so this cutoff never falls later than nowMillis.
     */
    fun interactiveCreatedAfterMillis(nowMillis: Long): Long =
        nowMillis - interactivePriorityAgeMillis.coerceAtLeast(0)

    /**
     * The batch limit is clamped to 1..12. For example, 0 becomes 1 and 50 becomes 12.
     */
    fun boundedBatchLimit(): Int = batchLimit.coerceIn(1, defaultBatchLimit)

    fun stateFor(
        message: OutboxMessageEntity,
        nowMillis: Long
    ): PendingOutboxRetryState =
        when (message.status.trim().lowercase()) {
            broadcastingStatus -> PendingOutboxRetryState.Broadcasting
            submittedStatus -> PendingOutboxRetryState.Done
            pendingIndexerStatus -> PendingOutboxRetryState.Done
            pendingVerificationStatus -> PendingOutboxRetryState.Done
            liquidityPausedStatus -> PendingOutboxRetryState.Done
            staleStatus -> PendingOutboxRetryState.Stale
            pendingStatus -> when {
                // With now = 1,000,000,000 and the default 600,000 ms age, the cutoff is
                // 999,400,000. A message created at 999,300,000 is Stale and one at 999,500,000 is
                // Retryable. A message created exactly at the cutoff is Retryable, since the test
                // is strict.
                message.createdAtMillis < retryableCreatedAfterMillis(nowMillis) ->
                    PendingOutboxRetryState.Stale
                else -> PendingOutboxRetryState.Retryable
            }

            else -> PendingOutboxRetryState.Done
        }

    companion object {
        const val pendingStatus = "pending_local"
        const val broadcastingStatus = "broadcasting"
        const val submittedStatus = "submitted"
        const val pendingIndexerStatus = "pending_indexer"
        const val pendingVerificationStatus = "pending_verification"
        const val liquidityPausedStatus = "paused_liquidity"
        const val staleStatus = "stale_local"
        const val silentBroadcastMaxPendingAgeMillis = 15 * 1000L
        const val silentControlMaxPendingAgeMillis = 45 * 1000L
        const val backgroundReceiptMaxPendingAgeMillis = 2 * 60 * 1000L
        const val modernVisibleBroadcastRecoveryMillis = 20 * 1000L
        const val interruptedBroadcastRecoveryMillis = 2 * 60 * 1000L
        const val defaultMaxPendingAgeMillis = 10 * 60 * 1000L
        const val defaultInteractivePriorityAgeMillis = 2 * 60 * 1000L
        const val defaultBatchLimit = 12
    }
}
