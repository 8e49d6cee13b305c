/*
 * Marks a cached attachment ready by persisting the file's absolute path under the "ready" state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePayloadPresentationEntity

import java.io.File

internal suspend fun ChatAttachmentController.markCachedAttachmentReady(entity: TimelinePayloadPresentationEntity, file: File) {
    persistSqlAttachmentState(entity, file.absolutePath, "ready", null, true)
}
