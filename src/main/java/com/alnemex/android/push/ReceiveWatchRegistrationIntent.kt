/*
 * Validates a receive-watch registration request when it is built and derives a storage key by
 * hashing the service, the owner and the token digest.
 */
package com.alnemex.android.push

import com.alnemex.android.protocol.Hashing
import java.util.Locale

data class ReceiveWatchRegistrationIntent(
    val service: String,
    val ownerAddress: String,
    val identitySequence: Long,
    val deviceTokenSha256: String,
    val routeScopeSha256: String,
) {
    init {
        require(service in Services) { "Invalid receive-watch service" }
        val normalizedOwner = ownerAddress.trim().lowercase(Locale.ROOT)
        // Compares against the normalized form instead of storing it, so " Abc" is rejected rather
        // than silently changed to "abc".
        require(ownerAddress == normalizedOwner && ownerAddress.isNotEmpty()) {
            "Invalid receive-watch owner address"
        }
        require(identitySequence >= 0L) { "Invalid receive-watch identity sequence" }
        // Both digests must be exactly 64 lowercase hex characters.
        require(deviceTokenSha256.isLowerHex(32) && routeScopeSha256.isLowerHex(32)) {
            "Invalid receive-watch intent digest"
        }
    }

    /** Derived from the service, owner and token digest, never the raw token. */
    val persistenceKey: String
        get() = Hashing.sha256Hex(
            "service=$service\nowner=$ownerAddress\ntoken_sha256=$deviceTokenSha256"
        )

    companion object {
        private val Services = setOf("indexer_contextual", "fast_push")
    }
}
