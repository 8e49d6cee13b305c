/*
 * Declares the suspending server calls a caller makes for one feed request: cursor pages, changes
 * since a revision, and post or reaction mutations that return the resulting post.
 */
package com.alnemex.android.pulse

/** Remote source for Pulse v2 feed pages, changes and mutations. */
interface PulseV2FeedRemoteClient {
    suspend fun fetchFeed(
        request: PulseV2FeedRequest,
        cursor: String? = null
    ): PulseV2FeedPage

    /**
     * The returned change set is what PulseV2FeedMerger.apply folds into a retained page.
     */
    suspend fun fetchChanges(
        request: PulseV2FeedRequest,
        sinceRevision: String
    ): PulseV2FeedChangeSet

    suspend fun createPost(
        request: PulseV2FeedRequest,
        mutation: PulseV2PostMutation
    ): PulseV2Post

    suspend fun updateReaction(
        request: PulseV2FeedRequest,
        mutation: PulseV2ReactionMutation
    ): PulseV2Post
}
