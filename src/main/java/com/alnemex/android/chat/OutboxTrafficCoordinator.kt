/*
 * Orders and throttles outbox broadcasts so user messages go first and everything else yields to
 * read receipts and recent inbound traffic. prioritize sorts a batch by priority class, then
 * creation time, then id. withBroadcastSlot wraps each send: receipt-only batches raise a shared
 * waiter count, other non-user batches first wait in waitForInboundQuietWindow, and every batch
 * then takes the single semaphore permit. recordInbound stamps the shared time that the quiet
 * window reads.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.ranges.coerceAtMost

internal object OutboxTrafficCoordinator {
    private const val maxParallelBroadcasts = 1
    private const val receivedAckDeferMillis = 0L
    private const val receiptYieldMillis = 250L
    private const val maxNormalYieldMillis = 3_000L
    private const val inboundQuietMillis = 1_250L
    private const val controlPayloadType = "kasia/contextual-control-v1"
    private const val handshakePayloadType = "kasia/handshake-v1"

    /**
     * With one permit, blocks passed to withBroadcastSlot run one at a time across all callers.
     */
    private val broadcastSemaphore = Semaphore(maxParallelBroadcasts)
    /**
     * Number of receipt-only batches inside withBroadcastSlot; while above zero, other non-user
     * batches keep yielding.
     */
    private val receiptWaiters = AtomicInteger(0)
    /**
     * Stays zero until the first recordInbound, so the inbound age is huge and no inbound wait
     * applies.
     */
    private val lastInboundAtMillis = AtomicLong(0L)

    fun recordInbound(reason: String) {
        lastInboundAtMillis.set(System.currentTimeMillis())
    }

    fun prioritize(
        messages: List<OutboxMessageEntity>,
        readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>,
    ): List<OutboxMessageEntity> = messages.sortedWith(
        compareBy<OutboxMessageEntity> { priority(it, readReceiptMarkers) }
            .thenBy { it.createdAtMillis }
            .thenBy { it.id }
    )

    private fun priority(
        message: OutboxMessageEntity,
        readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>,
    ): Int = when {
        // Lower sorts first: user messages 0, read receipts 1, control payloads and anything else
        // 2, handshakes 3.
        isUserMessage(message, readReceiptMarkers) -> 0
        readReceiptMarkers.containsKey(message.id) -> 1
        message.payloadType == controlPayloadType -> 2
        message.payloadType == handshakePayloadType -> 3
        else -> 2
    }

    suspend fun <T> withBroadcastSlot(
        messages: List<OutboxMessageEntity>,
        readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>,
        deferForInboundQuietWindow: Boolean = true,
        block: suspend () -> T,
    ): T {
        // An empty list, or any message without a receipt marker, makes this a normal batch.
        val isReceiptBatch = messages.isNotEmpty() && messages.all { readReceiptMarkers.containsKey(it.id) }
        if (isReceiptBatch) {
            // Counted before any waiting so concurrent normal batches see it at once; the finally
            // block undoes it even if block throws or the coroutine is cancelled.
            receiptWaiters.incrementAndGet()
        }
        try {
            if (
                deferForInboundQuietWindow &&
                !isReceiptBatch &&
                !messages.containsUserMessage(readReceiptMarkers)
            ) {
                waitForInboundQuietWindow()
            }
            broadcastSemaphore.withPermit {
                // Returns from withBroadcastSlot out of the inline withPermit, which still
                // releases the permit.
                return block()
            }
        } finally {
            if (isReceiptBatch) {
                receiptWaiters.decrementAndGet()
            }
        }
    }

    suspend fun waitBeforeReceivedAckBroadcast() {
        delay(receivedAckDeferMillis)
    }

    // Yields to pending receipt batches and recent inbound traffic, for at most maxNormalYieldMillis in total.
    private suspend fun waitForInboundQuietWindow() {
        var waited = 0L
        while (waited < maxNormalYieldMillis) {
            val urgentWaiters = receiptWaiters.get()
            val remainingInboundQuiet = if (urgentWaiters > 0) {
                receiptYieldMillis
            } else {
                val inboundAge = System.currentTimeMillis() - lastInboundAtMillis.get()
                // A negative age, as when the clock moves back, falls outside the range and ends
                // the wait.
                if (inboundAge in 0 until inboundQuietMillis) {
                    inboundQuietMillis - inboundAge
                } else {
                    0L
                }
            }
            val delayMillis = remainingInboundQuiet
                .coerceAtMost(maxNormalYieldMillis - waited)
            if (delayMillis <= 0L) {
                return
            }
            waited += delayMillis
            delay(delayMillis)
        }
    }

    private fun List<OutboxMessageEntity>.containsUserMessage(
        readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>,
    ): Boolean = any { message -> isUserMessage(message, readReceiptMarkers) }

    private fun isUserMessage(
        message: OutboxMessageEntity,
        readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>,
    ): Boolean = message.payloadType != handshakePayloadType &&
        message.payloadType != controlPayloadType &&
        !readReceiptMarkers.containsKey(message.id) &&
        !message.isModernAlneMexReplyLanePayload
}
