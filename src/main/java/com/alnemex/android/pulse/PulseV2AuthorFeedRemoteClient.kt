/*
 * Suspending fetch of one author feed page, optionally resuming from a cursor.
 */
package com.alnemex.android.pulse

interface PulseV2AuthorFeedRemoteClient {
    suspend fun fetchAuthorFeed(
        author: PulseV2Author,
        request: PulseV2FeedRequest,
        cursor: String? = null,
    ): PulseV2FeedPage
}
