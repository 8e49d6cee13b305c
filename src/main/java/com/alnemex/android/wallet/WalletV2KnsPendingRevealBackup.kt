/*
 * Plain value record for one pending reveal: handle, state, Long times and payload string.
 */
package com.alnemex.android.wallet

data class WalletV2KnsPendingRevealBackup(
    val recoveryHandle: String,
    val state: String,
    val recoveryExpiresAtMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val decryptedPayloadBase64Url: String
)
