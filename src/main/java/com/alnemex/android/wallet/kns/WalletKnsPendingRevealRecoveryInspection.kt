/*
 * Carries the recovery details of a pending KNS reveal as an immutable data class whose text form
 * hides the identifying values.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

/**
 * The internal constructor lets only code in this module create instances.
 */
data class WalletKnsPendingRevealRecoveryInspection internal constructor(
    val recoveryHandle: String,
    val state: WalletKnsPendingRevealState,
    val route: WalletAddressRoute,
    val identitySequence: Long,
    val expectedCommitTransactionId: String,
    val recoveryExpiresAtMillis: Long,
) {
    /**
     * Prints the handle, route and commit transaction id as [redacted], so logging an instance
     * shows only state, sequence and expiry.
     */
    override fun toString(): String = "WalletKnsPendingRevealRecoveryInspection(recoveryHandle=[redacted], state=$state, route=[redacted], identitySequence=$identitySequence, expectedCommitTransactionId=[redacted], recoveryExpiresAtMillis=$recoveryExpiresAtMillis)"
}
