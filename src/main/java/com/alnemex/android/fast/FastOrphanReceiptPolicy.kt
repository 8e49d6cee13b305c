/*
 * FastReceiptTimestampPolicy decides first. Otherwise a wake younger than 30 seconds is retried,
 * and an older one is terminal as stale.
 */
package com.alnemex.android.fast

object FastOrphanReceiptPolicy {
    const val materializationGraceMillis: Long = 30_000L

    fun decision(wake: FastPushWakePayload, nowMillis: Long): FastOrphanReceiptDecision {
        FastReceiptTimestampPolicy.terminalDecision(wake, nowMillis)?.let { return it }
        // For example, a wake created at 10_000 with now at 35_000 gives 25_000, which is below
        // 30_000, so it is retried. At 40_000 the difference equals the grace period, so it is
        // stale.
        return if (nowMillis - wake.createdAtMillis < materializationGraceMillis) {
            FastOrphanReceiptDecision.RetryMaterializing
        } else {
            FastOrphanReceiptDecision.TerminalStale
        }
    }
}
