/*
 * Decides whether a receipt wake is terminal, checking for a malformed lifetime before checking
 * expiry against the given clock, and returns null when neither applies.
 */
package com.alnemex.android.fast

/**
 * Classifies receipt wakes as expired or malformed; only explicit, plausible
 * lifetimes that are not dated too far in the future pass.
 */
internal object FastReceiptTimestampPolicy {
    /**
     * Five minutes, so a createdAt later than now plus this counts as malformed.
     */
    const val maximumFutureSkewMillis: Long = 5L * 60L * 1_000L

    fun terminalDecision(
        wake: FastPushWakePayload,
        nowMillis: Long,
    ): FastOrphanReceiptDecision? {
        val createdAtMillis = wake.createdAtMillis
        val expiresAtMillis = wake.expiresAtMillis
        // Guards the addition against Long overflow; near Long.MAX_VALUE no createdAt passes, so
        // the wake is malformed.
        val maximumAcceptedCreatedAt = if (nowMillis > Long.MAX_VALUE - maximumFutureSkewMillis) {
            null
        } else {
            nowMillis + maximumFutureSkewMillis
        }
        val hasPlausibleLifetime = wake.hasExplicitCreatedAtMillis &&
                createdAtMillis > 0L &&
                expiresAtMillis != null &&
                expiresAtMillis > createdAtMillis &&
                maximumAcceptedCreatedAt != null &&
                createdAtMillis <= maximumAcceptedCreatedAt

        if (!hasPlausibleLifetime) {
            return FastOrphanReceiptDecision.TerminalMalformed
        }
        // Expiry is inclusive: with expiresAt 1000 and now 1000, the wake is already expired.
        return if (nowMillis >= expiresAtMillis) {
            FastOrphanReceiptDecision.TerminalExpired
        } else {
            null
        }
    }
}
