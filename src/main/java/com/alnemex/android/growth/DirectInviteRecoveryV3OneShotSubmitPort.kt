/*
 * Sends a prepared transaction's exact outer payload once and reports the outcome.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3OneShotSubmitPort {
    fun submit(
        preparedTransactionId: String,
        exactOuterPayloadWire: DirectInviteRecoveryV3ExactWire
    ): DirectInviteRecoveryV3OneShotSubmitResult
}
