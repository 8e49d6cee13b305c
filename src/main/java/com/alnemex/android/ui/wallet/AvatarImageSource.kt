/*
 * Decodes the bytes of an inline base64 image data URI. It returns null for input that is blank,
 * is not an image URI, has no marker, has an empty payload or fails to decode.
 */
package com.alnemex.android.ui.wallet

import java.util.Base64

internal fun inlineAvatarImageBytesOrNull(source: String?): ByteArray? {
    val value = source?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (!value.startsWith("data:image/", ignoreCase = true)) return null
    val marker = ";base64,"
    val markerIndex = value.indexOf(marker, ignoreCase = true)
    // A missing marker (-1) is rejected here, and so is an empty subtype: in
    // "data:image/;base64,x" the index is 11, which equals the prefix length.
    if (markerIndex <= "data:image/".length) return null
    val encoded = value.substring(markerIndex + marker.length).trim()
    if (encoded.isEmpty()) return null
    return runCatching { Base64.getMimeDecoder().decode(encoded) }.getOrNull()?.takeIf { it.isNotEmpty() }
}
