/*
 * Carries an HTTP status code and the raw response body bytes.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceHttpResponse(
    val statusCode: Int,
    val body: ByteArray
)
