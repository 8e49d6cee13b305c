/*
 * Maps lock timeouts to stored strings and durations and decides whether a background period
 * lasted long enough.
 */
package com.alnemex.android.security

import kotlin.ranges.coerceAtLeast

enum class AlneMexAppLockTimeout(
    val storageValue: String,
    val durationMillis: Long,
) {
    Immediate("immediate", 0L),
    ThirtySeconds("30_seconds", 30_000L),
    OneMinute("1_minute", 60_000L),
    FiveMinutes("5_minutes", 300_000L);

    /**
     * Immediate always locks; a clock that went backward counts as zero elapsed.
     */
    fun hasElapsed(startedAtMillis: Long, nowMillis: Long): Boolean =
        this == Immediate || (nowMillis - startedAtMillis).coerceAtLeast(0L) >= durationMillis

    companion object {
        /**
         * Unknown or null values fall back to ThirtySeconds.
         */
        fun fromStorageValue(value: String?): AlneMexAppLockTimeout =
            entries.firstOrNull { timeout -> timeout.storageValue == value } ?: ThirtySeconds
    }
}
