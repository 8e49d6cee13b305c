/*
 * Builds immutable feed view states for one scope. Factories create an empty state, or a state
 * from a cached or remote snapshot, and each snapshot's posts are filtered through a local
 * curation state. refreshing and loadingMore mark an existing state as busy by copying it.
 * applying re-filters the current items whenever curation changes. If filtering leaves no items,
 * the status text falls back to a scope-specific empty message.
 */
package com.alnemex.android.pulse

data class PulseV2FeedViewState(
    val scope: PulseV2FeedScope,
    val items: List<PulseV2Post>,
    val isShowingCachedData: Boolean,
    val isRefreshing: Boolean,
    val isLoadingMore: Boolean,
    val statusTextSource: String,
    val canLoadMore: Boolean,
    val lastUpdatedMillis: Long?,
    val curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
) {
    /**
     * Filters the items already shown, not the original snapshot, so posts removed under an
     * earlier curation state are not restored by a later, looser one.
     */
    fun applying(curationState: PulseV2LocalCurationState): PulseV2FeedViewState {
        val filteredItems = curationState.filteredPosts(items, scope)
        return copy(
            items = filteredItems,
            statusTextSource = if (filteredItems.isEmpty()) {
                // An empty result replaces any previous status with the scope's empty message;
                // otherwise the old status is kept.
                scope.emptyStatusTextSource()
            } else {
                statusTextSource
            },
            curationState = curationState,
        )
    }

    companion object {
        fun empty(scope: PulseV2FeedScope): PulseV2FeedViewState =
            PulseV2FeedViewState(
                scope = scope,
                items = emptyList(),
                isShowingCachedData = false,
                isRefreshing = false,
                isLoadingMore = false,
                statusTextSource = scope.emptyStatusTextSource(),
                canLoadMore = false,
                lastUpdatedMillis = null,
                curationState = PulseV2LocalCurationState(),
            )

        /**
         * Differs from fromRemote only in isShowingCachedData being true and in its non-empty
         * status text.
         */
        fun fromCache(
            snapshot: PulseV2FeedSnapshot,
            scope: PulseV2FeedScope,
            curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
        ): PulseV2FeedViewState {
            // canLoadMore below is true only when the page carries a next cursor, and
            // lastUpdatedMillis is the snapshot's save time rather than the current time.
            val filteredItems = curationState.filteredPosts(snapshot.page.items, scope)
            return PulseV2FeedViewState(
                scope = scope,
                items = filteredItems,
                isShowingCachedData = true,
                isRefreshing = false,
                isLoadingMore = false,
                statusTextSource = if (filteredItems.isEmpty()) {
                    scope.emptyStatusTextSource()
                } else {
                    "Feed aus Cache geladen."
                },
                canLoadMore = snapshot.page.nextCursor != null,
                lastUpdatedMillis = snapshot.savedAtMillis,
                curationState = curationState,
            )
        }

        /**
         * Builds a state marked as not cached, with its own non-empty status text.
         */
        fun fromRemote(
            snapshot: PulseV2FeedSnapshot,
            scope: PulseV2FeedScope,
            curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
        ): PulseV2FeedViewState {
            val filteredItems = curationState.filteredPosts(snapshot.page.items, scope)
            return PulseV2FeedViewState(
                scope = scope,
                items = filteredItems,
                isShowingCachedData = false,
                isRefreshing = false,
                isLoadingMore = false,
                statusTextSource = if (filteredItems.isEmpty()) {
                    scope.emptyStatusTextSource()
                } else {
                    "Pulse ist aktuell."
                },
                canLoadMore = snapshot.page.nextCursor != null,
                lastUpdatedMillis = snapshot.savedAtMillis,
                curationState = curationState,
            )
        }

        /**
         * Clears isLoadingMore, whereas loadingMore leaves isRefreshing as it is, so both flags
         * are true only when loadingMore is called on a refreshing state.
         */
        fun refreshing(state: PulseV2FeedViewState): PulseV2FeedViewState =
            state.copy(
                isRefreshing = true,
                isLoadingMore = false,
                statusTextSource = "Pulse wird im Hintergrund aktualisiert.",
            )

        /**
         * Leaves items, canLoadMore and curation unchanged; only the busy flag and the status
         * change.
         */
        fun loadingMore(state: PulseV2FeedViewState): PulseV2FeedViewState =
            state.copy(
                isLoadingMore = true,
                statusTextSource = "Weitere Pulse werden geladen.",
            )

        /**
         * As a when expression without else, this compiles only while every scope has a branch, so
         * adding a scope requires a message here.
         */
        private fun PulseV2FeedScope.emptyStatusTextSource(): String =
            when (this) {
                PulseV2FeedScope.All -> "Keine Pulse Posts im Cache."
                PulseV2FeedScope.Following -> "Noch niemandem gefolgt."
                PulseV2FeedScope.Pinned -> "Keine angepinnten Pulse Posts."
            }
    }
}
