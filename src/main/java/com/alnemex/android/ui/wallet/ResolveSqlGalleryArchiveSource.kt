package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A gallery item's attachment as a composer archive source: its materialized file, else the relay
 * cache (downloading it if needed), with its name and type. For the editor only images and PDFs
 * qualify. Null for non-media items and for attachments that cannot be fetched.
 */
internal suspend fun resolveSqlGalleryArchiveSource(
    context: Context,
    item: SqlChatGalleryItem,
    openEditor: Boolean,
): ResolvedSqlGalleryArchiveSource? {
    val payload = item.payload
    if (!payload.isMedia) return null
    val mimeType = payload.mimeType?.takeIf(String::isNotBlank) ?: "application/octet-stream"
    val fileName = payload.fileName?.takeIf(String::isNotBlank)
    val isEditable = payload.kind == AlneMexChatPayloadKind.Image || isPdfAttachment(mimeType, fileName.orEmpty())
    if (openEditor && !isEditable) return null
    val file = try {
        withContext(Dispatchers.IO) {
            item.presentation.localPath?.let(::File)?.takeIf { it.isFile && it.length() > 0L }
                ?: AlneMexRelayMediaClient().resolveAttachmentToCache(context, payload)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        return null
    }
    return ResolvedSqlGalleryArchiveSource(
        ChatComposerAttachmentArchiveSource(
            localPath = file.absolutePath,
            mimeType = mimeType,
            fileName = fileName ?: file.name,
        ),
    )
}
