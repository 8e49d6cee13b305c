/*
 * Holds counts of a chat's outbound message work by category and derives totals, flags and a label
 * from them. The pending, sending, sent and delivered counts make up the open count. Stale and
 * liquidity-paused rows also make the state active. Read messages alone never do.
 */
package com.alnemex.android.ui.wallet

data class ChatOpenWorkState(
    val localPendingCount: Int,
    val broadcastingCount: Int,
    val txOpenCount: Int,
    val deliveredCount: Int,
    val readCount: Int,
    val staleCount: Int,
    val liquidityPausedCount: Int,
    val fastSupersedableLiquidityPausedCount: Int = 0,
) {
    /**
     * readCount is left out, so messages that are only read are not open work.
     */
    val openCount: Int
        get() = localPendingCount + broadcastingCount + txOpenCount + deliveredCount

    val hasOpenWork: Boolean
        get() = openCount > 0 || staleCount > 0 || liquidityPausedCount > 0

    val hasLiquidityPausedWork: Boolean
        get() = liquidityPausedCount > 0

    /**
     * The fast-supersedable count is treated as a subset of the paused count. Clamping at zero
     * keeps mismatched inputs from going negative: 3 paused with 1 fast gives 2, and 1 paused with
     * 3 fast gives 0.
     */
    val protectedLiquidityPausedCount: Int
        get() = (liquidityPausedCount - fastSupersedableLiquidityPausedCount).coerceAtLeast(0)

    /**
     * Zero counts are skipped. The label is null unless hasOpenWork is true, so read 3 alone gives
     * null. Pending 2 with read 1 gives "pending 2 · read 1".
     */
    val summaryLabel: String?
        get() = listOf(
            localPendingCount.takeIf { it > 0 }?.let { "pending $it" },
            broadcastingCount.takeIf { it > 0 }?.let { "sending $it" },
            txOpenCount.takeIf { it > 0 }?.let { "sent $it" },
            deliveredCount.takeIf { it > 0 }?.let { "delivered $it" },
            readCount.takeIf { it > 0 }?.let { "read $it" },
            staleCount.takeIf { it > 0 }?.let { "stale $it" },
            liquidityPausedCount.takeIf { it > 0 }?.let { "liquidity paused $it" },
        ).filterNotNull()
            .takeIf { hasOpenWork }
            ?.joinToString(" · ")

    companion object {
        // All counts are zero, so hasOpenWork is false and summaryLabel is null.
        val Empty = ChatOpenWorkState(
            localPendingCount = 0,
            broadcastingCount = 0,
            txOpenCount = 0,
            deliveredCount = 0,
            readCount = 0,
            staleCount = 0,
            liquidityPausedCount = 0,
            fastSupersedableLiquidityPausedCount = 0,
        )
    }
}
