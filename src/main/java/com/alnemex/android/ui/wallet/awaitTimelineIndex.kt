/*
 * Suspends until the snapshot-observed index map contains the given message id. Because first
 * waits for true, it can only return true.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

private suspend fun awaitTimelineIndex(
    latestTimelineIndexByMessageId: State<Map<Long, Int>>,
    newestLocalStoreMessageId: Long?,
): Boolean {
    return snapshotFlow {
        latestTimelineIndexByMessageId.value[newestLocalStoreMessageId] != null
    }.first { it }
}
