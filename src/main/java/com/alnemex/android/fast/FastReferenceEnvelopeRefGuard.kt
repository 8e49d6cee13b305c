/*
 * Checks an envelope reference and returns it trimmed, or throws IllegalArgumentException. The
 * checks run in order: non-blank, not starting like JSON, free of listed key or credential
 * fragments, parseable as a URI, allowed scheme, no user info, and a non-blank host.
 */
package com.alnemex.android.fast

import java.net.URI

object FastReferenceEnvelopeRefGuard {
    private val allowedSchemes = setOf("https", "http", "sftp", "ssh")
    /**
     * Matched case-insensitively as substrings anywhere in the reference, so a path or query
     * containing "FileKey" is rejected.
     */
    private val forbiddenFragments = listOf(
        "downloadURL",
        "downloadUrl",
        "download_url",
        "\"key\"",
        "fileKey",
        "encryptionKey",
        "relayUser",
        "relayPassword",
        "credEnc_v1",
        "credential",
        "credentials"
    )

    fun requireSafeEnvelopeRef(value: String): String {
        val trimmed = value.trim()
        require(trimmed.isNotEmpty()) { "Fast envelope_ref fehlt." }
        require(!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            "Fast envelope_ref darf kein eingebetteter Payload sein."
        }
        forbiddenFragments.firstOrNull { trimmed.contains(it, ignoreCase = true) }?.let { forbidden ->
            throw IllegalArgumentException("Fast envelope_ref enthaelt unzulaessige Relay-Daten: $forbidden")
        }
        // Parse failures become null so that the require below reports an invalid URL instead of a
        // URISyntaxException.
        val uri = try {
            URI(trimmed)
        } catch (exception: Throwable) {
            null
        }
        require(uri != null) { "Fast envelope_ref ist keine gueltige URL." }
        // A relative reference has a null scheme, which is not in the set, so it fails here.
        require(uri.scheme?.lowercase() in allowedSchemes) {
            "Fast envelope_ref verwendet ein nicht unterstuetztes Schema."
        }
        require(uri.rawUserInfo.isNullOrBlank()) {
            "Fast envelope_ref darf keine Zugangsdaten in der URL enthalten."
        }
        require(!uri.host.isNullOrBlank()) { "Fast envelope_ref enthaelt keinen Host." }
        return trimmed
    }
}
