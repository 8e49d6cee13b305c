/*
 * Suspending action that asks the controller to toggle muting the author.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorToggleMuteAction(
    private val controller: PulseV2AuthorFeedController
) {
    suspend operator fun invoke() = controller.toggleMute()
}
