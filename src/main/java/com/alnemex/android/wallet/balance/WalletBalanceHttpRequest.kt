/*
 * Describes one HTTP call to a balance source, including its timeouts and a response size cap.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceHttpRequest(
    val url: String,
    val method: String,
    val accept: String,
    val userAgent: String,
    val connectTimeoutMillis: Int,
    val readTimeoutMillis: Int,
    val maximumResponseBytes: Int
)
