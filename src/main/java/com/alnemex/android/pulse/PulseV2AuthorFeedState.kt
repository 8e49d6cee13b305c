/*
 * Holds one author's feed as an immutable snapshot and builds each next one through pure
 * transitions. empty starts it, refreshing and loadingMore mark a running request, and fromRemote
 * or appending settle a first or later page, clearing both flags and taking that page's cursor.
 * Both settling steps and applying run the posts through local curation with the All scope.
 */
package com.alnemex.android.pulse

data class PulseV2AuthorFeedState(
    val author: PulseV2Author,
    val items: List<PulseV2Post>,
    val isRefreshing: Boolean,
    val isLoadingMore: Boolean,
    val statusTextSource: String,
    val canLoadMore: Boolean,
    val nextCursor: String?,
    val lastUpdatedMillis: Long?,
    val curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
) {
    companion object {
        /**
         * The starting snapshot has no items and no cursor, with canLoadMore false, so paging
         * stays off until a remote page arrives.
         */
        fun empty(author: PulseV2Author): PulseV2AuthorFeedState = PulseV2AuthorFeedState(
            author = author,
            items = emptyList(),
            isRefreshing = false,
            isLoadingMore = false,
            statusTextSource = "Post wird geladen.",
            canLoadMore = false,
            nextCursor = null,
            lastUpdatedMillis = null,
            curationState = PulseV2LocalCurationState(),
        )

        /**
         * Keeps the current items and cursor visible and clears isLoadingMore, so a refresh takes
         * over from any load-more in progress.
         */
        fun refreshing(state: PulseV2AuthorFeedState): PulseV2AuthorFeedState = state.copy(
            isRefreshing = true,
            isLoadingMore = false,
            statusTextSource = "Pulse wird im Hintergrund aktualisiert.",
        )

        fun loadingMore(state: PulseV2AuthorFeedState): PulseV2AuthorFeedState = state.copy(
            isLoadingMore = true,
            statusTextSource = "Weitere Pulse werden geladen.",
        )

        fun fromRemote(
            page: PulseV2FeedPage,
            author: PulseV2Author,
            lastUpdatedMillis: Long,
            curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
        ): PulseV2AuthorFeedState {
            // Curation can drop posts, so the status text follows the curated list rather than the
            // page: a page of three posts that are all filtered out still reads as empty.
            val curatedItems = curationState.filteredPosts(posts = page.items, scope = PulseV2FeedScope.All)
            return PulseV2AuthorFeedState(
                author = author,
                items = curatedItems,
                isRefreshing = false,
                isLoadingMore = false,
                statusTextSource = if (curatedItems.isEmpty()) "Keine Pulse Posts im Cache." else "Pulse ist aktuell.",
                canLoadMore = page.nextCursor != null,
                nextCursor = page.nextCursor,
                lastUpdatedMillis = lastUpdatedMillis,
                curationState = curationState,
            )
        }
    }

    fun appending(
        page: PulseV2FeedPage,
        lastUpdatedMillis: Long,
        curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
    ): PulseV2AuthorFeedState {
        // Page posts whose stableId is already held are dropped before merging, so items a,b plus
        // page b,c give a,b,c with the existing order first.
        val existingIds = items.map { it.stableId }.toSet()
        val appendedItems = page.items.filter { it.stableId !in existingIds }
        val curatedItems = curationState.filteredPosts(
            posts = items + appendedItems,
            scope = PulseV2FeedScope.All,
        )
        return copy(
            items = curatedItems,
            isRefreshing = false,
            isLoadingMore = false,
            statusTextSource = if (curatedItems.isEmpty()) "Keine Pulse Posts im Cache." else "Pulse ist aktuell.",
            canLoadMore = page.nextCursor != null,
            nextCursor = page.nextCursor,
            lastUpdatedMillis = lastUpdatedMillis,
            curationState = curationState,
        )
    }

    /**
     * Only the items already held are re-filtered, so posts removed by an earlier curation do not
     * come back here; the loading flags and cursor stay unchanged.
     */
    fun applying(curationState: PulseV2LocalCurationState): PulseV2AuthorFeedState {
        val curatedItems = curationState.filteredPosts(posts = items, scope = PulseV2FeedScope.All)
        return copy(
            items = curatedItems,
            statusTextSource = if (curatedItems.isEmpty()) "Keine Pulse Posts im Cache." else "Pulse ist aktuell.",
            curationState = curationState,
        )
    }
}
