/*
 * Helpers for media downloads: a URI check accepting only HTTPS with a host, port -1 or 443, a
 * path other than empty or "/", and no user info, query or fragment; a failure thrower; lowercase
 * SHA-256 hex.
 */
package com.alnemex.android.wallet.kns

import java.net.URI
import java.security.MessageDigest

internal fun isSafeDownloadUri(uri: URI): Boolean =
    uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.fragment == null &&
        uri.rawQuery == null &&
        (uri.port == -1 || uri.port == 443) &&
        !uri.rawPath.isNullOrEmpty() &&
        uri.rawPath != "/"

internal fun downloadFail(failure: WalletKnsMediaDownloadFailure): Nothing =
    throw WalletKnsMediaDownloadException(failure)

/**
 * Masking with 0xff maps a negative byte such as -1 to 255, printed "ff"; padding turns 10 into
 * "0a".
 */
internal fun sha256Hex(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(value).joinToString("") {
        (it.toInt() and 0xff).toString(16).padStart(2, '0')
    }
