/*
 * One peer reset, as stored while pending and replayed by recovery.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2PendingPeerReset(
    val walletScope: String,
    val peerAddress: String,
    val removeActiveAvatarBinding: Boolean
)
