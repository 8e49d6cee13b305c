/*
 * Records that a group message's attachment now has a local file by settling its timeline
 * presentation row, off the main thread on the IO dispatcher. persistLocal trims its inputs and
 * reads the stored presentation row. It then passes that row's preview path and source revision to
 * the thumbnail materializer, so the settle is tied to the revision it read.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelineMaterializedFilePostimage
import com.alnemex.android.db.TimelinePresentationThumbnailMaterializer
import com.alnemex.android.db.canPublishSettledMaterialization
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupAttachmentPersistentStateStore(
    private val database: AlneMexDatabase,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    private val presentationThumbnails = TimelinePresentationThumbnailMaterializer(database = database)

    suspend fun persistLocal(groupId: String, messageId: Long, localPath: String) {
        withContext<Unit>(Dispatchers.IO) {
            val normalizedGroup = groupId.trim()
            val normalizedPath = localPath.trim()
            // A blank group or path, or a messageId of zero or below, returns quietly without
            // touching the database or throwing.
            if (normalizedGroup.isEmpty() || messageId <= 0L || normalizedPath.isEmpty()) return@withContext
            // The outer error fires only when no row exists for this message. The inner error
            // fires when the settled result fails canPublishSettledMaterialization.
            database.timelinePresentationDao().get(
                sourceKind = "group",
                sourceId = messageId.toString()
            )?.let { row ->
                presentationThumbnails.settleMaterializedFilePostimage(
                    sourceKind = "group",
                    sourceId = messageId.toString(),
                    localPath = normalizedPath,
                    previewPath = row.previewPath,
                    settledStatus = "ready",
                    expectedSourceRevision = row.sourceRevision
                ).takeIf(TimelineMaterializedFilePostimage::canPublishSettledMaterialization)
                    ?: error("Group attachment persistence did not settle its exact SQL thumbnail postimage.")
            } ?: error("Group attachment persistence requires a typed SQL projection for $messageId.")
        }
    }
}
