/*
 * Holds the detail view of one post and its replies, built either from a cached feed snapshot or
 * from a fetched detail page. The empty and refreshing factories only set a loading status. Both
 * builders keep replies that the local curation shows and sort them by createdAtMillis, with
 * stableId breaking ties. applying re-filters the held replies whenever the curation changes and
 * recomputes the status text.
 */
package com.alnemex.android.pulse

data class PulseV2PostDetailState(
    val postId: String,
    val post: PulseV2Post?,
    val replies: List<PulseV2Post>,
    val isShowingCachedData: Boolean,
    val isRefreshing: Boolean,
    val statusTextSource: String,
    val lastUpdatedMillis: Long?,
    val curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
) {
    fun applying(curationState: PulseV2LocalCurationState): PulseV2PostDetailState {
        // If the curation hides the main post, the post and all replies are cleared together, so
        // no reply stays visible under a hidden parent.
        if (post != null && !curationState.isVisible(post)) {
            return copy(post = null, replies = emptyList(), statusTextSource = "Ausgeblendet", curationState = curationState)
        }
        // The filter runs over the replies already in the state, using scope All, so only replies
        // still held here can pass.
        val visibleReplies = curationState.filteredPosts(replies, PulseV2FeedScope.All)
        return copy(
            replies = visibleReplies,
            statusTextSource = when {
                // With no post, the existing status text is kept, such as the loading or
                // not-in-cache text.
                post == null -> statusTextSource
                visibleReplies.isEmpty() -> "Keine Antworten."
                else -> "Antworten"
            },
            curationState = curationState,
        )
    }

    companion object {
        fun empty(postId: String): PulseV2PostDetailState =
            PulseV2PostDetailState(
                postId = postId.trim(),
                post = null,
                replies = emptyList(),
                isShowingCachedData = false,
                isRefreshing = false,
                statusTextSource = "Post wird geladen.",
                lastUpdatedMillis = null,
            )

        /**
         * Keeps the current post and replies on screen and only flips the flag and status.
         */
        fun refreshing(state: PulseV2PostDetailState): PulseV2PostDetailState =
            state.copy(
                isRefreshing = true,
                statusTextSource = "Post wird geladen.",
            )

        fun fromSnapshot(
            snapshot: PulseV2FeedSnapshot,
            postId: String,
            cached: Boolean,
            curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
        ): PulseV2PostDetailState {
            val cleanPostId = postId.trim()
            // Matches against the trimmed id. The first item whose stableId matches wins, and the
            // result is null if none matches.
            val post = snapshot.page.items.firstOrNull { it.stableId == cleanPostId }
            // For example, replies created at 5 with ids "b" and "a" sort as "a" then "b", so
            // equal times still give a stable order.
            val replies = snapshot.page.items
                .filter { it.safeReplyToPostId == cleanPostId }
                .filter { curationState.isVisible(it) }
                .sortedWith(compareBy<PulseV2Post> { it.createdAtMillis }.thenBy { it.stableId })
            return PulseV2PostDetailState(
                postId = cleanPostId,
                post = post,
                replies = replies,
                isShowingCachedData = cached,
                isRefreshing = false,
                statusTextSource = when {
                    // A missing post takes precedence over the reply count, even if matching
                    // replies were found.
                    post == null -> "Post nicht im Cache."
                    replies.isEmpty() -> "Keine Antworten."
                    else -> "Antworten"
                },
                lastUpdatedMillis = snapshot.savedAtMillis,
                curationState = curationState,
            )
        }

        fun fromDetailPage(
            page: PulseV2PostDetailPage,
            cached: Boolean,
            lastUpdatedMillis: Long,
            curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
        ): PulseV2PostDetailState {
            val replies = page.replies
                .filter { curationState.isVisible(it) }
                .sortedWith(compareBy<PulseV2Post> { it.createdAtMillis }.thenBy { it.stableId })
            // postId comes from the page's own post, since no id is passed in.
            return PulseV2PostDetailState(
                postId = page.post.stableId,
                post = page.post,
                replies = replies,
                isShowingCachedData = cached,
                isRefreshing = false,
                statusTextSource = when {
                    replies.isEmpty() -> "Keine Antworten."
                    else -> "Antworten"
                },
                lastUpdatedMillis = lastUpdatedMillis,
                curationState = curationState,
            )
        }
    }
}
