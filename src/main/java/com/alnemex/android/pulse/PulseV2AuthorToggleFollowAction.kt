/*
 * Suspending action that asks the controller to toggle following the author.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorToggleFollowAction(
    private val controller: PulseV2AuthorFeedController
) {
    suspend operator fun invoke() = controller.toggleFollow()
}
