/*
 * Holds a quoted domain's commit, reveal and maximum fee amounts and its reservation flag.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsV2DomainQuote(
    val domain: String,
    val commitSompi: Long,
    val revealSompi: Long,
    val maxFeeSompi: Long,
    val isReservedDomain: Boolean,
)
