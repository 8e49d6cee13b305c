/*
 * Follows the same flow as the in-memory variant, except that the HTTP and SFTP fetchers chosen
 * here write the blob to a file, which becomes the result. Each invocation of the block re-reads
 * the credentials for its own candidate URI, so different candidates can authenticate differently.
 */
package com.alnemex.android.chat

import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Downloads the encrypted blob into a [File] and returns it.
 *
 * Uses the same scheme dispatch and relay credentials fallback as
 * [AlneMexRelayMediaClient.getEncryptedBlob].
 */
suspend fun AlneMexRelayMediaClient.getEncryptedBlobFile(
    downloadUrl: String,
    relayUser: String? = null,
    relayPassword: String? = null,
    expectedSizeBytes: Long? = null,
    onProgress: (RelayDownloadProgressEvent) -> Unit = {},
): File = withContext(Dispatchers.IO) {
    val cancellationContext = currentCoroutineContext()
    runExactRelayDownloadWithRetry(downloadUrl) { candidateUrl ->
        val uri = URI(candidateUrl)
        val credentials = credentialsFor(uri)
        val trimmedUser = relayUser?.trim()?.takeIf { it.isNotEmpty() }
        val resolvedUser = trimmedUser ?: credentials?.first ?: ""
        // The explicit password is trimmed and kept even when it trims to empty, as long as an
        // explicit user exists. Only without one does the stored password, and then "", apply.
        val resolvedPassword = relayPassword?.trim()?.takeIf { trimmedUser != null } ?: credentials?.second ?: ""
        // Lowercasing lets "SFTP" or "HTTPS" match. A URI with no scheme falls to the error branch
        // and is reported as <empty>.
        when (val scheme = uri.scheme?.lowercase() ?: "") {
            "http", "https" -> getEncryptedBlobFileHTTP(
                uri = uri,
                relayUser = resolvedUser,
                relayPassword = resolvedPassword,
                expectedSizeBytes = expectedSizeBytes,
                cancellationContext = cancellationContext,
                onProgress = onProgress,
            )
            "ssh", "sftp" -> getEncryptedBlobFileSFTP(
                uri = uri,
                relayUser = resolvedUser,
                relayPassword = resolvedPassword,
                expectedSizeBytes = expectedSizeBytes,
                cancellationContext = cancellationContext,
                onProgress = onProgress,
            )
            else -> throw IllegalArgumentException("Unsupported relay download scheme: ${scheme.ifEmpty { "<empty>" }}")
        }
    }
}
