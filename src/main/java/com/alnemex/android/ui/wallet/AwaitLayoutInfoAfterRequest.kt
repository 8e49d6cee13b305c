/*
 * Suspends until the list's layout info is a different object from the one captured in the
 * request, and then returns that new layout info.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

private suspend fun awaitLayoutInfoAfterRequest(
    listState: LazyListState,
    request: ChatTailLayoutAnchorRequest
): LazyListLayoutInfo =
    snapshotFlow { listState.layoutInfo }.first { layoutInfo ->
        layoutInfo.layoutInfoChanged(request)
    }
