/*
 * Binds one post to the feed controller, so invoking it suspends while that post is reported.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorReportPostAction(
    private val controller: PulseV2AuthorFeedController,
    private val post: PulseV2Post
) {
    suspend operator fun invoke() = controller.report(post)
}
