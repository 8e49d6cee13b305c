/*
 * Pause reasons with their stable wire strings; None means no pause, as accept writes when
 * clearing one, and fromWire maps stored strings back using the label pause_reason.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3PauseReason(override val wireValue: String) : DirectInviteRecoveryV3WireEnum {
    None("none"),
    GateOff("gate_off"),
    FeatureDisabled("feature_disabled"),
    OwnerWalletUnavailable("owner_wallet_unavailable"),
    RouteVerificationRetry("route_verification_retry");

    companion object {
        fun fromWire(value: String): DirectInviteRecoveryV3PauseReason =
            DirectInviteRecoveryV3PauseReason.entries.fromWire(value, "pause_reason")
    }
}
