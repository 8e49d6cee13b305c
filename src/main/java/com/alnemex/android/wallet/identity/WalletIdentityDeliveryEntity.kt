/*
 * Holds one tracked delivery of an identity packet to a recipient for a contact and rotation, with
 * its retry count, next attempt time, expiry and optional acknowledgement time.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityDeliveryEntity(
    val deliveryPacketId: String,
    val stableContactId: String,
    val rotationId: String,
    val sequence: Long,
    val network: String,
    val recipientAddress: String,
    val recipientPublicKeyHex: String,
    val packetDigestHex: String,
    val expiresAtMillis: Long,
    val state: String,
    val attemptCount: Long,
    val nextAttemptAtMillis: Long,
    val acknowledgedAtMillis: Long?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
