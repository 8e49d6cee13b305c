/*
 * Fetches an encrypted blob into memory on the IO dispatcher. For each candidate URL the retry
 * helper hands to the block, it resolves a user and password, then routes by URI scheme to the
 * HTTP or SFTP fetcher. It passes the captured coroutine context along so those fetchers can
 * observe cancellation.
 */
package com.alnemex.android.chat

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Downloads the encrypted blob over HTTP(S) or SFTP. Explicit relay credentials win over the
 * stored ones for the URI; the explicit password is only used when an explicit user is given.
 */
suspend fun AlneMexRelayMediaClient.getEncryptedBlob(
    downloadUrl: String,
    relayUser: String? = null,
    relayPassword: String? = null,
    expectedSizeBytes: Long? = null,
    onProgress: (RelayDownloadProgressEvent) -> Unit = {},
): ByteArray = withContext(Dispatchers.IO) {
    // Captured here, inside the IO context, so blocking transfer code with no suspension points
    // can still check this job for cancellation.
    val cancellationContext = currentCoroutineContext()
    runExactRelayDownloadWithRetry(downloadUrl) { candidateUrl ->
        val uri = URI(candidateUrl)
        val credentials = credentialsFor(uri)
        val trimmedUser = relayUser?.trim()?.takeIf { it.isNotEmpty() }
        val resolvedUser = trimmedUser ?: credentials?.first ?: ""
        // For example, relayUser " bob ", relayPassword null and stored (alice, pw) give bob with
        // pw. A blank relayUser drops the explicit password entirely.
        val resolvedPassword = relayPassword?.trim()?.takeIf { trimmedUser != null } ?: credentials?.second ?: ""
        when (val scheme = uri.scheme?.lowercase() ?: "") {
            "http", "https" -> getEncryptedBlobHTTP(
                uri = uri,
                relayUser = resolvedUser,
                relayPassword = resolvedPassword,
                expectedSizeBytes = expectedSizeBytes,
                cancellationContext = cancellationContext,
                onProgress = onProgress,
            )
            "ssh", "sftp" -> getEncryptedBlobSFTP(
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
