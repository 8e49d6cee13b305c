/*
 * Uses the same scheme dispatch as the file upload, but sends an in-memory encrypted byte array
 * with the endpoint's credentials.
 */
package com.alnemex.android.chat

import java.net.URI
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun AlneMexRelayMediaClient.putEncryptedBlobScope(
    uploadUrl: String,
    encryptedBlob: ByteArray,
    endpoint: AlneMexRelayEndpointConfig,
    onProgress: (RelayUploadProgressEvent) -> Unit,
) {
    val callerContext = currentCoroutineContext()
    // A malformed URL throws here before any transport is chosen; an unknown or missing scheme
    // throws IllegalArgumentException below.
    val uri = URI(uploadUrl)
    when (val scheme = uri.scheme?.lowercase().orEmpty()) {
        "ssh", "sftp" -> putEncryptedBlobSFTP(uri, encryptedBlob, endpoint.username, endpoint.password, callerContext, onProgress)
        "http", "https" -> putEncryptedBlobHTTP(uri, encryptedBlob, endpoint.username, endpoint.password, callerContext, onProgress)
        else -> throw IllegalArgumentException("Unsupported relay scheme: ${scheme.ifEmpty { "<empty>" }}")
    }
}
