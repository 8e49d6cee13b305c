/*
 * Saves a received group attachment into the device's shared media store and returns its content
 * Uri, or null when saving fails. The wrapper forwards to the copy routine, which picks a
 * collection from the MIME type, inserts a pending row, streams the file in and then publishes it.
 */
package com.alnemex.android.ui.wallet

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File

/**
 * appContext must be present: a null value throws here instead of yielding a null Uri.
 */
private fun savedGroupAttachmentUri(appContext: Context?, file: File, payload: ParsedAlneMexChatPayload): Uri? =
    saveGroupAttachmentFileToMediaStore(appContext!!, file, payload)

/**
 * Copies a group attachment into the shared media collection of its kind (images, videos, audio,
 * else downloads) under its payload name; null when the copy fails, which removes the entry again.
 */
internal fun saveGroupAttachmentFileToMediaStore(context: Context, file: File, payload: ParsedAlneMexChatPayload): Uri? {
    // A missing or blank MIME type falls back to the generic binary type, so such files land in
    // Downloads.
    val mimeType = payload.mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    val collection = when {
        mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        mimeType.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
    }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, payload.fileName?.takeIf { it.isNotBlank() } ?: file.name)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // The row stays pending until the bytes are written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(collection, values) ?: return null
    return runCatching {
        checkNotNull(resolver.openOutputStream(uri)).use { output -> file.inputStream().use { it.copyTo(output) } }
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        uri
    }.getOrElse {
        runCatching { resolver.delete(uri, null, null) }
        null
    }
}
