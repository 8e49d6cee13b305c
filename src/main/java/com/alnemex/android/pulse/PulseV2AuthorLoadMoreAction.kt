/*
 * Suspending action that asks the controller to load more of the author feed.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorLoadMoreAction(
    private val controller: PulseV2AuthorFeedController
) {
    suspend operator fun invoke() = controller.loadMoreAuthorFeed()
}
