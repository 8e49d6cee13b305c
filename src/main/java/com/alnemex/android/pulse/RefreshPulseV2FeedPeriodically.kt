package com.alnemex.android.pulse

import kotlinx.coroutines.delay

internal suspend fun refreshPulseV2FeedPeriodically(controller: PulseV2FeedController) {
    // Refresh every 30 seconds until the coroutine is cancelled.
    while (true) {
        controller.refreshFeed()
        // The wait starts after the refresh returns, so each cycle is 30 seconds plus refresh
        // time.
        delay(30_000L)
    }
}
