/*
 * Downloads one encrypted blob by resolving relay credentials and choosing an HTTP(S) or SSH/SFTP
 * transport from the URL scheme. The block parses the URL that runExactRelayDownloadOnce hands it,
 * and each transport call gets the caller's coroutine context, which is captured before that
 * helper runs.
 */
package com.alnemex.android.chat

import java.net.URI
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun AlneMexRelayMediaClient.getEncryptedBlobSingleAttemptScope(
    downloadUrl: String,
    relayUser: String?,
    relayPassword: String?,
    expectedSizeBytes: Long?,
    onProgress: (RelayDownloadProgressEvent) -> Unit,
): ByteArray {
    val cancellationContext = currentCoroutineContext()
    return runExactRelayDownloadOnce(downloadUrl) { attemptDownloadUrl ->
        val uri = URI(attemptDownloadUrl)
        val embeddedCredentials = credentialsFor(uri)
        val resolvedUsername = relayUser?.trim()?.takeIf { it.isNotEmpty() }
        // An explicit user wins only if it is non-blank after trimming; for example, relayUser "
        // " falls back to the URI's embedded user, and the user is empty if there is none.
        val resolvedUser = (if (resolvedUsername != null) resolvedUsername else embeddedCredentials?.first) ?: ""
        // An explicit password only applies together with an explicit, non-blank user.
        val resolvedPassword =
            (if (relayPassword != null && relayUser?.trim()?.isNotEmpty() == true) relayPassword.trim() else embeddedCredentials?.second) ?: ""
        // Scheme matching ignores case, so "HTTPS" takes the HTTP path; a URI with no scheme gives
        // an empty string and is rejected.
        when (val scheme = uri.scheme?.lowercase().orEmpty()) {
            "http", "https" -> getEncryptedBlobHTTP(uri, resolvedUser, resolvedPassword, expectedSizeBytes, cancellationContext, onProgress)
            "ssh", "sftp" -> getEncryptedBlobSFTP(uri, resolvedUser, resolvedPassword, expectedSizeBytes, cancellationContext, onProgress, allowPathFallback = false)
            else -> throw IllegalArgumentException("Unsupported relay download scheme: ${scheme.ifEmpty { "<empty>" }}")
        }
    }
}
