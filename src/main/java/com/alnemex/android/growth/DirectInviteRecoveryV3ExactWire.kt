/*
 * Wraps an exact byte sequence and exposes its base64url text, SHA-256 hex string and length, each
 * recomputed from a private copy on every read.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3ExactWire(exactBytes: ByteArray) {
    private val frozenBytes = exactBytes.copyOf()

    val wireBase64Url: String
        get() = DirectInviteRecoveryV3Base64Url.encode(frozenBytes)
    val wireSha256: String
        get() = frozenBytes.sha256Hex()
    val byteCount: Int
        get() = frozenBytes.size

    fun exactBytes(): ByteArray = frozenBytes.copyOf()
}
