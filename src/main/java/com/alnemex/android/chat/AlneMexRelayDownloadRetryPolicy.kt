/*
 * Sorts relay download failures into kinds by looking at the whole cause chain. A retry is allowed
 * only for transient route failures, and only while the attempt count is under the limit. HTTP
 * status codes decide first. Otherwise exception types and case-insensitive message fragments are
 * checked in a fixed order, and the first kind that matches wins.
 */
package com.alnemex.android.chat

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.crypto.AEADBadTagException

object AlneMexRelayDownloadRetryPolicy {
    const val maxAttempts = 2
    const val retryDelayMillis = 250L
    const val sftpConnectTimeoutMs = 15_000
    const val sftpSocketTimeoutMs = 30_000

    fun exactAttemptUrls(downloadUrl: String): List<String> = listOf(downloadUrl)

    /**
     * With maxAttempts at 2, a transient failure after one completed attempt returns true (1 < 2),
     * and after two attempts it returns false.
     */
    fun shouldRetry(error: Throwable, completedAttempts: Int): Boolean {
        return completedAttempts < maxAttempts && classify(error) == RelayDownloadFailureKind.TransientRoute
    }

    fun classify(error: Throwable): RelayDownloadFailureKind {
        // Follows cause links from the outermost error inward. It stops when a throwable names
        // itself as its cause, so that case cannot loop.
        val chain = generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }.toList()
        // The outermost HTTP download exception decides on its own and returns at once. For
        // example, 503 gives TransientRoute and 400 gives Other, and no message checks run.
        chain.filterIsInstance<RelayHttpDownloadException>().firstOrNull()?.let { failure ->
            return when (failure.statusCode) {
                401, 403 -> RelayDownloadFailureKind.Authentication
                404, 410 -> RelayDownloadFailureKind.MissingObject
                408, 425, 429 -> RelayDownloadFailureKind.TransientRoute
                in 500..599 -> RelayDownloadFailureKind.TransientRoute
                else -> RelayDownloadFailureKind.Other
            }
        }
        // Integrity is checked before the missing, authentication and transient kinds. A chain
        // whose messages hold both an integrity fragment and a timeout fragment is therefore
        // classified as Integrity.
        if (chain.any { it is AEADBadTagException || it.message.containsAnyIgnoreCase("hash stimmt nicht", "unvollstaendig", "tag mismatch", "integrity") }) {
            return RelayDownloadFailureKind.Integrity
        }
        if (chain.any {
                it.message.containsAnyIgnoreCase(
                    "no such file",
                    "not found",
                    "no_such_file",
                    "status_code=2",
                    "expired",
                    "gone"
                )
            }
        ) {
            return RelayDownloadFailureKind.MissingObject
        }
        if (chain.any {
                it.message.containsAnyIgnoreCase(
                    "authentication failed",
                    "auth fail",
                    "permission denied",
                    "unauthorized",
                    "forbidden"
                )
            }
        ) {
            return RelayDownloadFailureKind.Authentication
        }
        if (chain.any {
                it is SocketTimeoutException ||
                    it is ConnectException ||
                    it is UnknownHostException ||
                    it is NoRouteToHostException ||
                    it is SocketException ||
                    it is InterruptedIOException ||
                    it.message.containsAnyIgnoreCase(
                        "timeout",
                        "timed out",
                        "connection reset",
                        "connection refused",
                        "connection lost",
                        "network is unreachable",
                        "no route to host",
                        "broken pipe",
                        "socket closed",
                        "channel closed",
                        "transport is not connected"
                    )
            }
        ) {
            return RelayDownloadFailureKind.TransientRoute
        }
        return RelayDownloadFailureKind.Other
    }
}

/**
 * A null receiver or an empty needle list gives false. Otherwise the result is true when any
 * needle appears as a case-insensitive substring.
 */
internal fun String?.containsAnyIgnoreCase(vararg needles: String): Boolean {
    if (this == null) return false
    return needles.any { contains(it, ignoreCase = true) }
}
