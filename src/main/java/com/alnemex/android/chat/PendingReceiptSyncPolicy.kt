/*
 * Sets the lookback window, peer cap and retry delays for pending receipt sync, and classifies one
 * outbound message's receipt progress.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.AlneMexReceiptState
import kotlin.ranges.coerceIn

data class PendingReceiptSyncPolicy(
    val lookbackMillis: Long = defaultLookbackMillis,
    val peerLimit: Int = defaultPeerLimit,
    val retryDelaysMillis: List<Long> = defaultRetryDelaysMillis
) {
    fun createdAfterMillis(nowMillis: Long): Long = nowMillis - lookbackMillis

    /**
     * The peer limit is clamped to 1..20, so 0 becomes 1 and 50 becomes 20.
     */
    fun boundedPeerLimit(): Int = peerLimit.coerceIn(1, defaultPeerLimit)

    fun stateFor(
        createdAtMillis: Long,
        txId: String?,
        receiptState: String?,
        nowMillis: Long
    ): PendingReceiptSyncState =
        when {
            txId.isNullOrBlank() -> PendingReceiptSyncState.NoTx
            AlneMexReceiptState.canonical(receiptState) == "read" ->
                PendingReceiptSyncState.Complete
            createdAtMillis < createdAfterMillis(nowMillis) -> PendingReceiptSyncState.Expired
            else -> PendingReceiptSyncState.Open
        }

    companion object {
        /**
         * Thirty days in milliseconds.
         */
        const val defaultLookbackMillis = 30L * 24L * 60L * 60L * 1000L
        const val defaultPeerLimit = 20
        val defaultRetryDelaysMillis = listOf(0L, 5_000L, 15_000L)
    }
}
