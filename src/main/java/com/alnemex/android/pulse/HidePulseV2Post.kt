/*
 * Suspending wrapper that passes one post to the feed controller's hide.
 */
package com.alnemex.android.pulse

internal suspend fun hidePulseV2Post(
    controller: PulseV2FeedController,
    post: PulseV2Post,
) {
    controller.hide(post)
}
