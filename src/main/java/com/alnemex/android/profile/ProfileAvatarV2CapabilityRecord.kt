/*
 * Stores a peer's avatar-v2 capability for a wallet scope, counted as confirmed only while
 * confirmation time is positive, expiry is after now, and the id is not blank.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2CapabilityRecord(
    val walletScope: String,
    val peerAddress: String,
    val capabilityInstanceId: String,
    val confirmedAtMillis: Long,
    val expiresAtMillis: Long,
) {
    fun isConfirmed(nowMillis: Long): Boolean =
        confirmedAtMillis > 0L &&
            expiresAtMillis > nowMillis &&
            capabilityInstanceId.isNotBlank()
}
