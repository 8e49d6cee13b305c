/*
 * Describes one unspent output: its outpoint, amount in sompi, DAA score, coinbase flag and
 * script.
 */
package com.alnemex.android.core

data class NativeKaspaUtxo(
    val transactionIdHex: String,
    val index: UInt,
    val amountSompi: ULong,
    val blockDaaScore: ULong,
    val isCoinbase: Boolean,
    val scriptPublicKeyHex: String,
)
