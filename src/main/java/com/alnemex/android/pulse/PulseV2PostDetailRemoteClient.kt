package com.alnemex.android.pulse

/**
 * Fetches one post's detail page for the given feed request.
 */
interface PulseV2PostDetailRemoteClient {
    suspend fun fetchPostDetail(
        postId: String,
        request: PulseV2FeedRequest,
    ): PulseV2PostDetailPage
}
