package com.alnemex.android.growth

/** Material-change causes for a pause, each mapped to the pause reason it records. */
enum class DirectInviteRecoveryV3PauseCause(
    val pauseReason: DirectInviteRecoveryV3PauseReason
) {
    MasterOff(DirectInviteRecoveryV3PauseReason.GateOff),
    /**
     * Logout is recorded as OwnerWalletUnavailable, not as a reason of its own.
     */
    Logout(DirectInviteRecoveryV3PauseReason.OwnerWalletUnavailable)
}
