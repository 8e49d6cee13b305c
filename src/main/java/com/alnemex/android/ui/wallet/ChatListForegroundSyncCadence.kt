package com.alnemex.android.ui.wallet

import kotlin.ranges.coerceAtLeast

/**
 * Picks the delay before the next foreground chat list sync. Newly inserted rows or a busy skip
 * bring a 10 s follow-up, while completed runs or consecutive empty runs back off through 60 s,
 * 180 s and 300 s.
 */
object ChatListForegroundSyncCadence {
    const val quietMillis = 10_000L
    const val activityFollowUpMillis = 10_000L
    const val warmIntervalMillis = 60_000L
    const val idleIntervalMillis = 180_000L
    const val deepIdleIntervalMillis = 300_000L

    fun intervalAfterRun(completedRuns: Int): Long =
        when (completedRuns.coerceAtLeast(0)) {
            0 -> quietMillis
            1 -> warmIntervalMillis
            2 -> idleIntervalMillis
            else -> deepIdleIntervalMillis
        }

    fun intervalAfterOutcome(outcome: ChatListForegroundSyncOutcome): Long {
        if (outcome.inserted > 0) return activityFollowUpMillis
        // A busy skip is retried soon, but any other skip reason waits the 180 s idle interval.
        if (outcome.skippedReason == "busy") return activityFollowUpMillis
        if (outcome.skippedReason != null) return idleIntervalMillis
        return when {
            outcome.emptyRuns >= 2 -> deepIdleIntervalMillis
            outcome.emptyRuns == 1 -> idleIntervalMillis
            else -> warmIntervalMillis
        }
    }
}
