package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastAttachmentRepository
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File

/**
 * Copies a sent fast attachment into the relay storage file its reference resolves to, so the
 * sender's timeline opens it without a download, and marks the row materialized with that path.
 * Returns null while the fast attachment row or its file id is not stored yet.
 */
internal suspend fun cacheOutgoingFastAttachmentFile(
    context: Context,
    database: AlneMexDatabase,
    fastMessageId: String,
    sourceFile: File,
    markCachedFastAttachmentMaterialized: suspend (String, String) -> Unit,
): File? {
    val row = FastAttachmentRepository(database).getByFastMessageId(fastMessageId) ?: return null
    val fileId = row.fileId?.takeIf(String::isNotBlank) ?: return null
    val reference = ParsedAlneMexChatPayload(
        raw = "",
        type = row.payloadKind,
        kind = AlneMexChatPayloadKind.File,
        displayText = "",
        payloadType = row.payloadKind,
        fileId = fileId,
        fileName = row.fileName,
        mimeType = row.mimeType,
        fileExtension = row.fileExtension,
    )
    val target = AlneMexRelayMediaClient().localAttachmentFile(context, reference)
    if (!target.isFile || target.length() != sourceFile.length()) {
        target.parentFile?.mkdirs()
        sourceFile.copyTo(target, overwrite = true)
    }
    markCachedFastAttachmentMaterialized(fastMessageId, target.absolutePath)
    return target
}
