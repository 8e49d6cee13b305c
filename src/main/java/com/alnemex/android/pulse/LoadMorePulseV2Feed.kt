/*
 * Suspending wrapper that asks the feed controller to load more posts.
 */
package com.alnemex.android.pulse

internal suspend fun loadMorePulseV2Feed(controller: PulseV2FeedController) {
    controller.loadMoreFeed()
}
