/*
 * Matches only when the active summary equals expected; null never matches.
 */
package com.alnemex.android.wallet

internal object ContactInviteSendSessionPolicy {
    fun matchesExpected(active: WalletSummary?, expected: WalletSummary): Boolean =
        active == expected
}
