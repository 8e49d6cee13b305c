/*
 * Folds one staged download progress report into the attachment bubble state for its message. A
 * report whose action has stopped being current is discarded before the state is touched.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase

private suspend fun applyStagedGroupAttachmentDownloadProgress(
    database: AlneMexDatabase,
    action: SqlGroupAttachmentAction,
    message: GroupMessageEntity,
    downloadedBytes: Long,
    totalBytes: Long,
    state: MutableState<Map<Long, AttachmentBubbleState>>
) {
    // Progress from an action that is no longer current is dropped.
    if (!isSqlGroupAttachmentActionCurrent(database, action)) return
    // A missing entry starts from orEmpty(). The previous progress and the current time go into
    // the progress update, and the error is reset.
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
