package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun scrollToNewestMessageSettled(
    newestLocalStoreMessageId: Long?,
    listState: LazyListState,
    latestTimelineIndexByMessageId: State<Map<Long, Int>>,
) {
    if (newestLocalStoreMessageId != null) {
        // Waits at most 500 ms for the message to get a timeline index; on timeout or null id it
        // scrolls anyway.
        withTimeoutOrNull(500L) {
            awaitTimelineIndexForMessage(latestTimelineIndexByMessageId, newestLocalStoreMessageId)
        }
    }
    scrollToChatBottomSettled(
        listState = listState,
        targetIndex = listState.layoutInfo.totalItemsCount - 1,
    )
}

/** Suspends until the message has a timeline index. */
private suspend fun awaitTimelineIndexForMessage(indexByMessageId: State<Map<Long, Int>>, messageId: Long): Int =
    snapshotFlow { indexByMessageId.value[messageId] }.filterNotNull().first()

/**
 * Scrolls to the bottom row, then again until the list stops growing under it, so rows that are
 * still being laid out don't leave the view above the end.
 */
private suspend fun scrollToChatBottomSettled(listState: LazyListState, targetIndex: Int) {
    var index = targetIndex
    repeat(3) {
        if (index < 0) return
        listState.scrollToItem(index, Int.MAX_VALUE / 2)
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        if (lastIndex == index) return
        index = lastIndex
    }
}
