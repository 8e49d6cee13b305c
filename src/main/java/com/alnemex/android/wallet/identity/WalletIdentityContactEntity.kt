/*
 * Flat record of one contact's current identity and an optional previous identity, rotation ids
 * and grace end time.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityContactEntity(
    val stableContactId: String,
    val network: String,
    val sequence: Long,
    val currentIdentityAddress: String,
    val currentIdentityPublicKeyHex: String,
    val previousIdentityAddress: String?,
    val previousIdentityPublicKeyHex: String?,
    val activeRotationId: String?,
    val lastRotationId: String?,
    val graceUntilMillis: Long?,
    val status: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
