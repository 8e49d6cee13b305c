/*
 * Suspending wrapper that passes one post to the feed controller's report.
 */
package com.alnemex.android.pulse

internal suspend fun reportPulseV2Post(
    controller: PulseV2FeedController,
    post: PulseV2Post,
) {
    controller.report(post)
}
