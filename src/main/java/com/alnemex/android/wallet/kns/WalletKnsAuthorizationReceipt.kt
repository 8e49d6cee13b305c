/*
 * Records one authorization: its id, intent hash, and authorization and expiry times in
 * milliseconds.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsAuthorizationReceipt(
    val authorizationId: String,
    val intentSha256: String,
    val authorizedAtMillis: Long,
    val expiresAtMillis: Long,
)
