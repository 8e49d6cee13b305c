package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelineFullContentMaterializer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The file of a group attachment for an explicit open: its stored local file, else the inline SQL
 * content at the action's revision, else the relay cache (downloading it if needed, with each
 * byte count reported to [onSourceSnapshotMaterialized]).
 */
internal suspend fun materializeSqlGroupAttachmentForExplicitUse(
    context: Context,
    database: AlneMexDatabase,
    attachment: SqlGroupAttachmentAction,
    onSourceSnapshotMaterialized: (bytesCopied: Long, totalBytes: Long) -> Unit = { _, _ -> },
): File? = withContext(Dispatchers.IO) {
    val presentation = attachment.presentation
    presentation.localPath?.let(::File)?.takeIf { it.isFile && it.length() > 0L }
        ?: if (presentation.inlineContentExpected) {
            TimelineFullContentMaterializer(context, database).materializeForExplicitUse(
                sourceKind = presentation.sourceKind,
                sourceId = presentation.sourceId,
                expectedSourceRevision = presentation.sourceRevision,
            )?.file
        } else {
            AlneMexRelayMediaClient().resolveAttachmentToCache(context, attachment.payload) {
                onSourceSnapshotMaterialized(it.downloadedBytes, it.totalBytes)
            }
        }
}
