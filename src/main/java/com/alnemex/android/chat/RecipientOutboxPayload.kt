/*
 * Groups a transport payload, its optional hex form, a recipient and sompi amount, plus an
 * optional fee multiplier, change-output count and sweep binding.
 */
package com.alnemex.android.chat

internal data class RecipientOutboxPayload(
    val transportPayload: String,
    val transportPayloadHex: String?,
    val recipientAddress: String?,
    val recipientAmountSompi: ULong,
    val minimumFeeMultiplier: Double?,
    val changeOutputCount: Int?,
    val exactSweepBinding: ExactSweepOutboxBinding?,
)
