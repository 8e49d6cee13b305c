/*
 * Tells callers to skip local processing of payloads sent by the local address.
 */
package com.alnemex.android.push

object AlneMexPushProcessingPolicy {
    fun shouldProcessLocally(localAddress: String?, payload: AlneMexPushPayload): Boolean {
        return !isSelfAuthored(
            localAddress = localAddress,
            senderAddress = payload.sender,
        )
    }

    fun isSelfAuthored(localAddress: String?, senderAddress: String?): Boolean {
        // A null or blank address on either side never counts as self-authored. Both sides are
        // trimmed and compared without case, so " A@B " matches "a@b".
        val local = localAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val sender = senderAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        return local.equals(sender, ignoreCase = true)
    }
}
