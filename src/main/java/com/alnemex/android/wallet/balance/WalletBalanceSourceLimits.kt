/*
 * Holds the size, count and timeout caps for a balance source. Construction fails for any value
 * outside its fixed range.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceSourceLimits(
    val maximumResponseBytes: Int = 2 * 1024 * 1024,
    val maximumUtxoCount: Int = 10_000,
    val connectTimeoutMillis: Int = 5_000,
    val readTimeoutMillis: Int = 10_000
) {
    init {
        // 2 MiB is both the default and the largest allowed response size.
        require(maximumResponseBytes in 1..2 * 1024 * 1024)
        require(maximumUtxoCount in 1..10_000)
        require(connectTimeoutMillis in 1..30_000)
        require(readTimeoutMillis in 1..30_000)
    }
}
