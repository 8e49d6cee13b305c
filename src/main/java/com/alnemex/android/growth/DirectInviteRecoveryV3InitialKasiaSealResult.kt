/*
 * Outcomes of a seal attempt. Unpersisted carries the in-memory outer wire and
 * SecurityTerminalRequired carries a reason. GateOff and GuardRejected report a closed gate or a
 * changed wallet guard handle.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3InitialKasiaSealResult {
    class Unpersisted(
        val outerWire: DirectInviteRecoveryV3InitialKasiaSealer.UnpersistedOuterWire,
    ) : DirectInviteRecoveryV3InitialKasiaSealResult

    class SecurityTerminalRequired(
        val reason: DirectInviteRecoveryV3SecurityReason,
    ) : DirectInviteRecoveryV3InitialKasiaSealResult

    data object GateOff : DirectInviteRecoveryV3InitialKasiaSealResult

    data object GuardRejected : DirectInviteRecoveryV3InitialKasiaSealResult
}
