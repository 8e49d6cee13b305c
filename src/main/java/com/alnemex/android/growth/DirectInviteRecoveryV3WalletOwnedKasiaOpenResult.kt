/*
 * Outcomes of the decrypt call; only Opened carries data, and the rest are singleton objects.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3WalletOwnedKasiaOpenResult {
    /**
     * A plain class, so its default toString leaves out the plaintext.
     */
    class Opened(val plaintext: String) : DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
    data object GateOff : DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
    data object GuardRejected : DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
    data object SecurityTerminalRequired : DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
}
