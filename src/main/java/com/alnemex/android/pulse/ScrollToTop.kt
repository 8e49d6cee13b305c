/*
 * Suspends while animating the list's scroll back to its first item.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToTop(
    listState: LazyListState,
) {
    listState.animateScrollToItem(index = 0)
}
