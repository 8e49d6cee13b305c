/*
 * Wire strings for the peer barrier, which records move from Blocked to ReleasePending to
 * Released; fromWire maps stored strings back with the label "peer barrier state".
 */
package com.alnemex.android.growth

/** Wire states of the peer barrier. */
enum class DirectInviteRecoveryV3PeerBarrierState(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    Blocked("blocked"),
    ReleasePending("release_pending"),
    Released("released");

    companion object {
        fun fromWire(value: String): DirectInviteRecoveryV3PeerBarrierState =
            DirectInviteRecoveryV3PeerBarrierState.entries.fromWire(value, "peer barrier state")
    }
}
