/*
 * Holds expected and current values of the wallet scope, requester address and pending request. It
 * also holds a response's id, owner, recipient and expiry, the current time, and contact, feature
 * and capability state. The current values are nullable, while the expected ones are not.
 */
package com.alnemex.android.profile

internal data class ProfileAvatarV2RequesterResponseAdmission(
    val expectedWalletScope: String,
    val currentWalletScope: String?,
    val expectedRequesterAddress: String,
    val currentRequesterAddress: String?,
    val stablePeerAddress: String,
    val expectedPendingRequest: PendingAvatarRequest,
    val currentPendingRequest: PendingAvatarRequest?,
    val responseRequestId: String,
    val responseOwnerAddress: String,
    val responseRecipientAddress: String,
    val responseExpiresAtMillis: Long,
    val nowMillis: Long,
    val activeContact: Boolean,
    val featureCanRequest: Boolean,
    val capability: ProfileAvatarV2PeerCapability
)
