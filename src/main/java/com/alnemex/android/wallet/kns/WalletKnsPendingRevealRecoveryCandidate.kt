/*
 * Holds a recoverable pending reveal's handle, state and expiry; toString prints the handle as
 * [redacted] instead of its value.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsPendingRevealRecoveryCandidate(
    val recoveryHandle: String,
    val state: WalletKnsPendingRevealState,
    val recoveryExpiresAtMillis: Long,
) {
    override fun toString(): String =
        "WalletKnsPendingRevealRecoveryCandidate(recoveryHandle=[redacted], " +
            "state=$state, recoveryExpiresAtMillis=$recoveryExpiresAtMillis)"
}
