/*
 * Outcomes of opening an initial ingress message. Opened carries the plaintext; GateOff,
 * GuardRejected and SecurityTerminalRequired are data-free singletons that callers can match
 * exhaustively.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3InitialIngressOpenResult {
    class Opened(val plaintext: DirectInviteRecoveryV3InitialIngressPlaintext) : DirectInviteRecoveryV3InitialIngressOpenResult

    data object GateOff : DirectInviteRecoveryV3InitialIngressOpenResult

    data object GuardRejected : DirectInviteRecoveryV3InitialIngressOpenResult

    data object SecurityTerminalRequired : DirectInviteRecoveryV3InitialIngressOpenResult
}
