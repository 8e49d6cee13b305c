package com.alnemex.android.chat

/**
 * Binds an exact-sweep payment outbox row to the input snapshot it was planned from: the
 * SHA-256 fingerprint of the inputs, their total and the fee, so the recipient gets the total
 * less the fee and no change output.
 */
data class ExactSweepOutboxBinding(
    val inputFingerprint: String,
    val totalInputSompi: ULong,
    val feeSompi: ULong,
) {
    fun validates(recipientAmountSompi: ULong): Boolean =
        inputFingerprint.length == 64 &&
            inputFingerprint.all { it in '0'..'9' || it in 'a'..'f' } &&
            feeSompi > 0uL &&
            feeSompi < totalInputSompi &&
            totalInputSompi - feeSompi == recipientAmountSompi
}
