/*
 * Takes each non-null viewport snapshot and records it, with its timeline row count, in shared
 * references. It then marks publication as started and copies the snapshot into the Compose state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class ViewportSnapshotCollector(
    private val publicationInitialized: Ref.BooleanRef,
    private val publishedTimelineRowCount: Ref.IntRef,
    private val publishedViewportSnapshot: Ref.ObjectRef<ChatViewportSnapshot?>,
    private val chatViewportSnapshot: MutableState<ChatViewportSnapshot>
) : FlowCollector<ChatViewportSnapshot?> {
    override suspend fun emit(value: ChatViewportSnapshot?) {
        // A null snapshot returns early and leaves publicationInitialized and both published
        // values untouched.
        val snapshot = value ?: return
        publicationInitialized.element = true
        publishedTimelineRowCount.element = snapshot.timelineRowCount
        publishedViewportSnapshot.element = snapshot
        applyViewportSnapshot(chatViewportSnapshot, snapshot)
    }
}

/** An equal snapshot is not written again, so readers of the state are not invalidated. */
private fun applyViewportSnapshot(chatViewportSnapshot: MutableState<ChatViewportSnapshot>, snapshot: ChatViewportSnapshot) {
    if (chatViewportSnapshot.value != snapshot) chatViewportSnapshot.value = snapshot
}
