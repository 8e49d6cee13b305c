/*
 * Outstanding avatar request linking its id to peer, owner and requester until expiry.
 */
package com.alnemex.android.profile

data class PendingAvatarRequest(
    val requestId: String,
    val stablePeerAddress: String,
    val ownerAddress: String,
    val requesterAddress: String,
    val expiresAtMillis: Long
)
