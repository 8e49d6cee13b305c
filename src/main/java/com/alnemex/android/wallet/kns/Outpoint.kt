/*
 * Identifies a prior transaction output by its transaction ID hex and index.
 */
package com.alnemex.android.wallet.kns

internal data class Outpoint(
    val transactionIdHex: String,
    val index: Long,
)
