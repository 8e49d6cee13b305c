/*
 * Bundles the input total, fee and recipient amount in sompi, plus an orphan-permission flag.
 */
package com.alnemex.android.core

data class NativeExactRecipientPayloadSweepPlan(
    val totalInputSompi: ULong,
    val feeSompi: ULong,
    val recipientAmountSompi: ULong,
    val allowOrphan: Boolean,
)
