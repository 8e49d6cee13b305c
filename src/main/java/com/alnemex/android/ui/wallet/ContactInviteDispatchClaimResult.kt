/*
 * Result of trying to claim an invite dispatch: either a claim was acquired, it was already
 * handled, or it is unavailable.
 */
package com.alnemex.android.ui.wallet

internal sealed interface ContactInviteDispatchClaimResult {
    data class Acquired(
        val claim: ContactInviteDispatchClaim,
    ) : ContactInviteDispatchClaimResult

    data object AlreadyHandled : ContactInviteDispatchClaimResult
    data object Unavailable : ContactInviteDispatchClaimResult
}
