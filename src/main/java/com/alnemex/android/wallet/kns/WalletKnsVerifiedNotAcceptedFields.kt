/*
 * Holds an authorization id, provider key, origin and idempotency identifiers and a check time in
 * millis as plain fields, and keeps them all out of toString.
 */
package com.alnemex.android.wallet.kns

class WalletKnsVerifiedNotAcceptedFields(
    val authorizationId: String,
    val providerIdempotencyId: String,
    val providerKeyId: String,
    val providerOrigin: String,
    val checkedAtMillis: Long
) {
    override fun toString(): String = "WalletKnsVerifiedNotAcceptedFields(value=[redacted])"
}
