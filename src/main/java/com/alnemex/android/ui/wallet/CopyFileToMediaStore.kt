/*
 * Saves a local file into the device's shared media store through the ContentResolver. It inserts
 * a row, streams the file's bytes into it, and then publishes the row. On Android 10 and later the
 * row is placed under Pictures or Movies and stays pending while it is written. Any error during
 * the write deletes the inserted row and is then thrown again.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Copies a file into the shared Pictures (or Movies) collection and returns its MediaStore uri, or
 * null when the insert is refused. A failed copy removes the half-written row.
 */
internal fun copyFileToMediaStore(
    context: Context,
    file: File,
    fileName: String,
    mimeType: String,
    isVideo: Boolean,
): Uri? {
    // Only videos go to the video collection; every other mime type, including audio or files, is
    // inserted into the image collection.
    val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val values = android.content.ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // RELATIVE_PATH and IS_PENDING are only used from API 29 (Q). Older versions get just the
        // name and the mime type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    val resolver = context.contentResolver
    // A null from insert means the provider refused the row, so the function returns null without
    // throwing.
    val uri = resolver.insert(collection, values) ?: return null
    try {
        // A null output stream is turned into an exception, so the catch below removes the
        // inserted row.
        checkNotNull(resolver.openOutputStream(uri)) { "device_save_stream" }.use { output ->
            file.inputStream().use { input -> input.copyTo(output) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Setting IS_PENDING back to 0 publishes the finished item.
            resolver.update(uri, android.content.ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
    } catch (error: Throwable) {
        // The delete is wrapped so that a failing cleanup cannot replace the original error, which
        // is rethrown.
        runCatching { resolver.delete(uri, null, null) }
        throw error
    }
    return uri
}
