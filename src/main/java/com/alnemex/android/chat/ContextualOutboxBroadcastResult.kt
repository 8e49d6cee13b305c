/*
 * Data record of one outbox message's broadcast, with its transaction id, UTXO count, sompi
 * amounts and fee multiplier.
 */
package com.alnemex.android.chat

data class ContextualOutboxBroadcastResult(
    val outboxMessageId: Long,
    val txId: String,
    val utxoCount: Int,
    val feeSompi: ULong,
    val totalInputSompi: ULong,
    val outputAmountSompi: ULong,
    val feeMultiplier: Double,
    val requiresAcceptanceVerification: Boolean = false,
)
