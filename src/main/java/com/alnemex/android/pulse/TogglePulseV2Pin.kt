/*
 * Suspending wrapper that passes one post to the controller's pin toggle.
 */
package com.alnemex.android.pulse

internal suspend fun togglePulseV2Pin(
    controller: PulseV2FeedController,
    post: PulseV2Post,
) {
    controller.togglePin(post)
}
