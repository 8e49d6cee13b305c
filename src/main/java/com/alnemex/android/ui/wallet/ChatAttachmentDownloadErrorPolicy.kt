/*
 * Turns attachment download failures into one of three message keys: expired, integrity or
 * retryable. It classifies a Throwable through AlneMexRelayDownloadRetryPolicy, or searches stored
 * error text for substrings without regard to case. persistentErrorText returns the raw key for
 * storage, and the userFacing variants pass the key through alnemexText. Each key's own text is
 * among the search tokens, so a stored key is classified back to the same key.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.AlneMexRelayDownloadRetryPolicy
import com.alnemex.android.chat.RelayDownloadFailureKind
import com.alnemex.android.i18n.alnemexText
import java.util.Locale

object ChatAttachmentDownloadErrorPolicy {
    const val expiredMessageKey: String = "Medium nicht mehr verfuegbar."
    const val retryableMessageKey: String = "Download fehlgeschlagen"
    const val integrityMessageKey: String = "Anhang unvollstaendig"

    /**
     * Returns null for null or blank input. Expired tokens are tested before integrity tokens, so
     * "HTTP 404, integrity" yields the expired key, and text matching neither falls back to the
     * retryable key.
     */
    fun userFacingErrorText(rawErrorText: String?): String? {
        val normalized = rawErrorText?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        return alnemexText(
            when {
                isExpiredLikeDownloadFailure(normalized) -> expiredMessageKey
                isIntegrityLikeDownloadFailure(normalized) -> integrityMessageKey
                else -> retryableMessageKey
            }
        )
    }

    fun persistentErrorText(throwable: Throwable): String {
        return when (AlneMexRelayDownloadRetryPolicy.classify(throwable)) {
            RelayDownloadFailureKind.MissingObject -> expiredMessageKey
            RelayDownloadFailureKind.Integrity -> integrityMessageKey
            // Route, authentication and unclassified failures all map to the retryable key.
            RelayDownloadFailureKind.TransientRoute,
            RelayDownloadFailureKind.Authentication,
            RelayDownloadFailureKind.Other -> retryableMessageKey
        }
    }

    fun userFacingErrorText(throwable: Throwable): String {
        return alnemexText(persistentErrorText(throwable))
    }

    fun isExpiredDownloadFailure(rawErrorText: String?): Boolean {
        return rawErrorText
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(::isExpiredLikeDownloadFailure)
            ?: false
    }

    fun isExpiredDownloadFailure(throwable: Throwable): Boolean {
        return AlneMexRelayDownloadRetryPolicy.classify(throwable) == RelayDownloadFailureKind.MissingObject
    }

    /**
     * Example: "HTTP 410 Gone" lowercases to text containing "410", so it counts as expired.
     */
    private fun isExpiredLikeDownloadFailure(text: String): Boolean {
        val normalized = text.lowercase(Locale.ROOT)
        return listOf(
            expiredMessageKey.lowercase(Locale.ROOT),
            "not found",
            "no such file",
            "expired",
            "gone",
            "404",
            "410"
        ).any { token -> normalized.contains(token) }
    }

    private fun isIntegrityLikeDownloadFailure(text: String): Boolean {
        val normalized = text.lowercase(Locale.ROOT)
        return listOf(
            integrityMessageKey.lowercase(Locale.ROOT),
            "hash stimmt nicht",
            "unvollstaendig",
            "tag mismatch",
            "integrity"
        ).any { token -> normalized.contains(token) }
    }
}
