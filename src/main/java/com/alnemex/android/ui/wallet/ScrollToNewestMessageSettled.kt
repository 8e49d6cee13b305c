package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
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
