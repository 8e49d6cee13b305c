/*
 * Decides whether a string is the general install invite link. It accepts one exact app-link
 * string, or an https URI whose host, path and remaining components match exactly.
 */
package com.alnemex.android.deeplink

import java.net.URI

/**
 * Strict recognizer for the canonical general app invite link.
 *
 * Near matches are rejected.
 */
internal object GeneralInstallInviteDeepLink {
    private const val INSTALL_INVITE_APP_LINK =
        "linkapp://open?url=https%3A%2F%2Flinkapp.example%2Finvite"

    fun matches(raw: String?): Boolean {
        if (raw == null) return false
        if (raw == INSTALL_INVITE_APP_LINK) return true
        // Strings with surrounding whitespace fail here, before parsing.
        if (raw != raw.trim()) return false
        val uri = try {
            // Malformed input throws and is reported as false.
            URI(raw)
        } catch (_: Throwable) {
            return false
        }
        // Comparing rawAuthority as well as host also rejects an empty port such as a trailing
        // colon, which leaves port at -1.
        return uri.scheme == "https" &&
            uri.host.equals("linkapp.example", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            uri.port == -1 &&
            uri.rawAuthority.equals("linkapp.example", ignoreCase = true) &&
            uri.rawPath == "/invite" &&
            uri.rawQuery == null &&
            uri.rawFragment == null
    }
}
