/*
 * Suspending wrapper that asks the feed controller to refresh the feed.
 */
package com.alnemex.android.pulse

internal suspend fun refreshPulseV2Feed(controller: PulseV2FeedController) {
    controller.refreshFeed()
}
