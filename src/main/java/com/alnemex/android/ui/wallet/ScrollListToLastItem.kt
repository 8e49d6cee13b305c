/*
 * Jumps a non-empty list to its last item, passing a large offset to reach its very bottom.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollListToLastItem(listState: LazyListState) {
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    if (lastIndex >= 0) listState.scrollToItem(lastIndex, 100000)
}
