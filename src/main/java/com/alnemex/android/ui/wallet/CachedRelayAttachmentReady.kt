/*
 * Marks a cached relay attachment ready by persisting the relay file's absolute path under the
 * "ready" state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePayloadPresentationEntity

import java.io.File

internal suspend fun ChatAttachmentController.markCachedRelayAttachmentReady(entity: TimelinePayloadPresentationEntity, cachedRelayFile: File) {
    persistSqlAttachmentState(entity, cachedRelayFile.absolutePath, "ready", null, true)
}
