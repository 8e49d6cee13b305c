/*
 * These are the opener's outcomes: Opened carries the validated wrapper and inner payload, GateOff
 * and GuardRejected mark refusals, and SecurityTerminalRequired carries a reason.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3KasiaResult {
    class Opened(
        val exactWrapperWire: DirectInviteRecoveryV3ExactWire,
        val exactInnerPayload: DirectInviteRecoveryV3ExactWire,
    ) : DirectInviteRecoveryV3KasiaResult

    data object GateOff : DirectInviteRecoveryV3KasiaResult

    data object GuardRejected : DirectInviteRecoveryV3KasiaResult

    class SecurityTerminalRequired(
        val reason: DirectInviteRecoveryV3SecurityReason,
    ) : DirectInviteRecoveryV3KasiaResult
}
