/*
 * Uploads an encrypted file to a relay, choosing the SFTP or HTTP transport by the lowercased
 * upload URL scheme and passing the endpoint's username and password unchanged.
 */
package com.alnemex.android.chat

import java.io.File
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun AlneMexRelayMediaClient.putEncryptedBlobFileScope(
    uploadUrl: String,
    encryptedFile: File,
    endpoint: AlneMexRelayEndpointConfig,
    onProgress: (RelayUploadProgressEvent) -> Unit,
) {
    // Captured here so that either transport receives the caller's coroutine context.
    val callerContext = currentCoroutineContext()
    val uri = URI(uploadUrl)
    when (val scheme = uri.scheme?.lowercase().orEmpty()) {
        "ssh", "sftp" -> putEncryptedBlobFileSFTP(uri, encryptedFile, endpoint.username, endpoint.password, callerContext, onProgress)
        "http", "https" -> putEncryptedBlobFileHTTP(uri, encryptedFile, endpoint.username, endpoint.password, callerContext, onProgress)
        else -> throw IllegalArgumentException("Unsupported relay scheme: ${scheme.ifEmpty { "<empty>" }}")
    }
}
