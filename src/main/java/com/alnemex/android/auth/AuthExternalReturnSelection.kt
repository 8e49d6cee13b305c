/*
 * Checks raw strings before an external page is opened. validatedHttpsUrl accepts only absolute
 * https URIs that have a host and no user info, and returns the input unchanged.
 * orderedExternalPackages merges candidate browser packages into one list without duplicates,
 * passes each through cleanPackageName and drops the app's own package.
 */
package com.alnemex.android.auth

import java.net.URI
import java.util.Locale

object AuthExternalReturnSelection {
    fun validatedHttpsUrl(raw: String): String? {
        // Surrounding whitespace causes rejection rather than trimming, so any non-null result is
        // exactly the input.
        if (raw.isBlank() || raw != raw.trim()) {
            return null
        }
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "https" ||
            uri.isOpaque ||
            uri.rawUserInfo != null ||
            uri.host.isNullOrBlank() ||
            uri.port > 65535
        ) {
            return null
        }
        return raw
    }

    fun orderedExternalPackages(
        ownPackageName: String,
        preferredPackage: String?,
        defaultPackages: List<String>,
        capablePackages: List<String>,
    ): List<String> {
        val ordered = mutableListOf<String>()
        // Priority is preferred, then defaults, then capable, and the first occurrence keeps its
        // place; e.g. preferred "b" with defaults ["a","b"] gives ["b","a"].
        sequenceOf(listOfNotNull(preferredPackage), defaultPackages, capablePackages)
            .flatten()
            .mapNotNull(::cleanPackageName)
            .filterNot { it == ownPackageName }
            .forEach { packageName ->
                if (packageName !in ordered) {
                    ordered.add(packageName)
                }
            }
        return ordered
    }

    internal fun cleanPackageName(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() ||
            value != raw ||
            value.any(Char::isWhitespace) ||
            value.contains('/')
        ) {
            return null
        }
        return value
    }
}
