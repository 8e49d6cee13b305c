package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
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
