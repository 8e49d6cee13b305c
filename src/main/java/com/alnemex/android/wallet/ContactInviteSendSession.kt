/*
 * Ties an invite send's wallet address to the guard lease it runs under.
 */
package com.alnemex.android.wallet

internal class ContactInviteSendSession(
    val walletAddress: String,
    private val lease: ActiveWalletGuardLease,
    private val authority: ActiveWalletGuardAuthority,
) {
    /**
     * Rechecked on every read through the authority.
     */
    internal val isCurrent: Boolean
        get() = authority.validateHeldLeaseForInFlightOperation(lease)
}
