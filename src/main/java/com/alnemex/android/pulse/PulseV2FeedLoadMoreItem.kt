/*
 * Places the load-more footer in a lazy list item, handing the feed state and load callback
 * straight through.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PulseV2FeedLoadMoreItem(
    feedState: PulseV2FeedViewState,
    onLoadMore: () -> Unit,
) {
    PulseV2LoadMoreFooter(
        feedState = feedState,
        onLoadMore = onLoadMore,
    )
}
