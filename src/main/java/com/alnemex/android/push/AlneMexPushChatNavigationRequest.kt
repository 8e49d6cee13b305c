/*
 * A pending chat navigation request, carrying its link, id and monotonic expiry time.
 */
package com.alnemex.android.push

data class AlneMexPushChatNavigationRequest(
    val requestId: Long,
    val link: AlneMexPushDeepLink,
    val expiresAtMonotonicMillis: Long,
) {
    /**
     * Clamped at zero once expired.
     */
    fun remainingExactTargetWaitMillis(nowMonotonicMillis: Long = AlneMexPushChatNavigationClock.monotonicMillis()): Long =
        (expiresAtMonotonicMillis - nowMonotonicMillis).coerceAtLeast(0L)
}
