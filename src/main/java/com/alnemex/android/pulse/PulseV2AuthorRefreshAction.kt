/*
 * Suspending action that asks the controller to refresh the author feed.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorRefreshAction(
    private val controller: PulseV2AuthorFeedController
) {
    suspend operator fun invoke() = controller.refreshAuthorFeed()
}
