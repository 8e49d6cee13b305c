/*
 * Wraps the active visual upload bubble in the entry animation used for timeline rows, so it can
 * serve as lazy list item content, then builds and calls ChatUploadGroupBubble.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

private class ChatUploadGroupItem(
    private val safeVisualUploadEntryKey: String?,
    private val slidingEntryKeys: Set<String>,
    private val slidingEntryOrderByKey: Map<String, Int>,
    private val safeVisualActiveUploads: List<ChatUploadProgressModel>,
    private val mediaHandoffTraceByKey: SnapshotStateMap<String, String>,
    private val contactBubbleStyle: ContactChatBubbleStyle
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A null key falls back to a fixed key, so the animation lookup and the handoff trace
        // still share one key.
        val entryKey = safeVisualUploadEntryKey ?: "upload_visual_group"
        // Unlike timeline rows, no media or textual exclusion applies here, so any new key
        // animates.
        val isNewRowItem = entryKey in slidingEntryKeys
        val rowItemEntryOrder = slidingEntryOrderByKey[entryKey] ?: 0
        NewChatBubbleEntryAnimation(
            animateEntry = isNewRowItem,
            entryOrder = rowItemEntryOrder
        ) {
            ChatUploadGroupBubble(
                entryKey = entryKey,
                safeVisualActiveUploads = safeVisualActiveUploads,
                mediaHandoffTraceByKey = mediaHandoffTraceByKey,
                contactBubbleStyle = contactBubbleStyle,
            )()
        }
    }
}
