/*
 * Lazy-list footer item that draws the load-more footer from the author state and load-more
 * callback it captured when it was constructed.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PulseV2AuthorLoadMoreFooterItem(
    private val authorState: PulseV2AuthorFeedState,
    private val onLoadMore: () -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PulseV2AuthorLoadMoreFooter(
            authorState = authorState,
            onLoadMore = onLoadMore
        )
    }
}
