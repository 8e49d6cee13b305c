package com.alnemex.android.wallet.send

/** One-time authorization that the ledger grants for one intent hash, valid until expiresAtMillis. */
public data class WalletSafeSendAuthorization(
    val authorizationId: String,
    val intentSha256: String,
    val authorizedAtMillis: Long,
    val expiresAtMillis: Long,
)
