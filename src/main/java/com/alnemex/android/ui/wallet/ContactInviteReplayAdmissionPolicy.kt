/*
 * Computes the next replay epoch as the latest of three values: now, one past the received time,
 * and one past the terminal time.
 */
package com.alnemex.android.ui.wallet

internal object ContactInviteReplayAdmissionPolicy {
    fun nextEpoch(
        receivedAtMillis: Long,
        terminalAtMillis: Long?,
        nowMillis: Long,
    ): Long =
        maxOf(
            nowMillis,
            incrementSaturating(receivedAtMillis),
            incrementSaturating(terminalAtMillis ?: 0L),
        )

    /**
     * Saturating at Long.MAX_VALUE stops the value wrapping to Long.MIN_VALUE. For example,
     * received 100, terminal null and now 50 gives 101.
     */
    private fun incrementSaturating(value: Long): Long =
        if (value == Long.MAX_VALUE) Long.MAX_VALUE else value + 1L
}
