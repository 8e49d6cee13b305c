/*
 * Groups a recipient amount in sompi, a hex transport payload and an outbox binding as one
 * immutable value.
 */
package com.alnemex.android.chat

internal data class ResolvedExactSweepPayment(
    val recipientAmountSompi: ULong,
    val transportPayloadHex: String,
    val binding: ExactSweepOutboxBinding,
)
