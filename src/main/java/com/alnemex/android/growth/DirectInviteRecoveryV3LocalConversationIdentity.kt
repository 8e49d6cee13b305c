/*
 * Derives a stable local conversation id from a peer address: SHA-256 over its US-ASCII bytes, as
 * lowercase hex, keeping the first 24 digits, prefixed "peer_".
 */
package com.alnemex.android.growth

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object DirectInviteRecoveryV3LocalConversationIdentity {
    fun id(canonicalPeerAddress: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonicalPeerAddress.toByteArray(StandardCharsets.US_ASCII))
        return "peer_" + digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }.take(24)
    }
}
