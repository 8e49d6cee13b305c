/*
 * Records download progress for a group attachment in the shared bubble-state map, keyed by
 * message id. Each update marks the entry as resolving, clears any error, and folds the new byte
 * counts into the previous progress, using the current time.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase

internal suspend fun updateGroupAttachmentFileProgress(
    database: AlneMexDatabase,
    action: SqlGroupAttachmentAction,
    message: GroupMessageEntity,
    downloadedBytes: Long,
    totalBytes: Long,
    state: MutableState<Map<Long, AttachmentBubbleState>>
) {
    // Progress for an action the database no longer reports as current is dropped before any state
    // is touched.
    if (!isSqlGroupAttachmentActionCurrent(database, action)) return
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
