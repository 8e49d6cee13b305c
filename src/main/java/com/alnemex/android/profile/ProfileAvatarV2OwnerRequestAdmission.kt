/*
 * Groups every input used to decide whether to answer a peer's avatar request: expected and
 * current wallet scope and owner, peer and request addresses, expiry, clock time, contact and
 * feature flags, and capability.
 */
package com.alnemex.android.profile

internal data class ProfileAvatarV2OwnerRequestAdmission(
    val expectedWalletScope: String,
    val currentWalletScope: String?,
    val expectedOwnerAddress: String,
    val currentOwnerAddress: String?,
    val stablePeerAddress: String,
    val conversationPeerAddress: String,
    val currentConversationMatches: Boolean,
    val requestOwnerAddress: String,
    val requestRequesterAddress: String,
    val requestExpiresAtMillis: Long,
    val nowMillis: Long,
    val activeContact: Boolean,
    val featureCanAnswer: Boolean,
    val capability: ProfileAvatarV2PeerCapability,
)
