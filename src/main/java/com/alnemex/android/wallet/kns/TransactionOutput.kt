/*
 * An output's sompi amount and its hex script public key.
 */
package com.alnemex.android.wallet.kns

internal data class TransactionOutput(
    val amountSompi: Long,
    val scriptPublicKeyHex: String,
)
