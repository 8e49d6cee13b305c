/*
 * Holds one broadcast event for an outbox message at an index, with optional transaction figures
 * and any error.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity

/**
 * Every field after index defaults to null, so an event carries only the details it has.
 */
internal data class ChatOutboxBroadcastMessageEvent(
    val event: String,
    val message: OutboxMessageEntity,
    val index: Int,
    val localPayloadType: String? = null,
    val txId: String? = null,
    val feeSompi: ULong? = null,
    val totalInputSompi: ULong? = null,
    val outputAmountSompi: ULong? = null,
    val feeMultiplier: Double? = null,
    val utxoCount: Int? = null,
    val error: Throwable? = null
)
