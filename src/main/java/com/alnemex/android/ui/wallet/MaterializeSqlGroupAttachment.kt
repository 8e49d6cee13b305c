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
 * content at the action's revision, else the relay cache (downloading it if needed).
 */
internal suspend fun materializeSqlGroupAttachmentForExplicitUse(
    context: Context,
    database: AlneMexDatabase,
    attachment: SqlGroupAttachmentAction,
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
            AlneMexRelayMediaClient().resolveAttachmentToCache(context, attachment.payload)
        }
}
