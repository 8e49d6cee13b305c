package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves one chat attachment to the device: photos and videos into the shared Pictures or Movies
 * collection, other files into the directory the user picked (treeUri). The attachment is
 * downloaded first if it is not cached. Returns what was saved, or one failure.
 */
internal suspend fun saveChatAttachmentMessageToDevice(
    context: Context,
    chatAttachmentController: ChatAttachmentController,
    descriptor: SqlAttachmentActionDescriptor,
    treeUri: Uri? = null,
): DeviceSaveSummary = try {
    val file = chatAttachmentController.resolveExplicitChatAttachmentToCache(descriptor)
    val payload = descriptor.payload
    val fileName = payload.fileName?.takeIf(String::isNotBlank) ?: file.name
    val mimeType = payload.mimeType?.takeIf(String::isNotBlank) ?: "application/octet-stream"
    withContext(Dispatchers.IO) {
        when (payload.kind) {
            AlneMexChatPayloadKind.Image -> copyFileToMediaStore(context, file, fileName, mimeType, isVideo = false)
                ?.let { DeviceSaveSummary(photoCount = 1) }
            AlneMexChatPayloadKind.Video -> copyFileToMediaStore(context, file, fileName, mimeType, isVideo = true)
                ?.let { DeviceSaveSummary(videoCount = 1) }
            else -> treeUri?.let { copyFileToDocumentTree(context, it, file, fileName, mimeType) }
                ?.let { DeviceSaveSummary(fileCount = 1) }
        }
    } ?: DeviceSaveSummary(failedCount = 1)
} catch (error: CancellationException) {
    throw error
} catch (error: Throwable) {
    DeviceSaveSummary(failedCount = 1)
}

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
    val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val values = android.content.ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(collection, values) ?: return null
    try {
        checkNotNull(resolver.openOutputStream(uri)) { "device_save_stream" }.use { output ->
            file.inputStream().use { input -> input.copyTo(output) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, android.content.ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
    } catch (error: Throwable) {
        runCatching { resolver.delete(uri, null, null) }
        throw error
    }
    return uri
}

// Creates the file in the picked directory tree and copies the attachment into it.
private fun copyFileToDocumentTree(context: Context, treeUri: Uri, file: File, fileName: String, mimeType: String): Uri? {
    val resolver = context.contentResolver
    val directory = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
    val document = DocumentsContract.createDocument(resolver, directory, mimeType, fileName) ?: return null
    try {
        checkNotNull(resolver.openOutputStream(document)) { "device_save_stream" }.use { output ->
            file.inputStream().use { input -> input.copyTo(output) }
        }
    } catch (error: Throwable) {
        runCatching { DocumentsContract.deleteDocument(resolver, document) }
        throw error
    }
    return document
}
