/*
 * Folds one download progress report for a group attachment into the bubble state map keyed by
 * message id, and ignores reports from an action that is no longer current.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase

private suspend fun applyGroupAttachmentDownloadProgress(
    database: AlneMexDatabase,
    action: SqlGroupAttachmentAction,
    message: GroupMessageEntity,
    downloadedBytes: Long,
    totalBytes: Long,
    state: MutableState<Map<Long, AttachmentBubbleState>>
) {
    // Progress from an action that is no longer current is dropped.
    if (!isSqlGroupAttachmentActionCurrent(database, action)) return
    // A message with no entry yet starts from orEmpty(). Any earlier error is cleared, and the
    // entry stays resolving while bytes arrive.
    updateGroupAttachmentState(state, message.id) { current ->
        current.orEmpty().copy(
            isResolving = true,
            error = null,
            progress = updateChatAttachmentTransferProgress(
                current = current?.progress,
                loadedBytes = downloadedBytes,
                totalBytes = totalBytes,
                nowMillis = System.currentTimeMillis()
            )
        )
    }
}
