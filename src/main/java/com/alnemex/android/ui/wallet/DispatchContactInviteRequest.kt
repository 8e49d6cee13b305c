/*
 * Sends a contact invite request for an accepted invite, using the tab's current wallet, the
 * invite owner's display name as alias and an empty message. The optional claim is passed on as
 * the deep-link claim, and the String that sendContactInviteRequest returns is returned unchanged.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

private suspend fun dispatchContactInviteRequest(
    context: Context?,
    acceptedInvite: ContactInviteV2,
    state: ChatsTabState,
    contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking,
    scope: CoroutineScope,
    durableClaim: ContactInviteDispatchClaim?
): String {
    val currentWallet: WalletSummary? = state.wallet
    return sendContactInviteRequest(
        appContext = context!!,
        invite = acceptedInvite,
        alias = acceptedInvite.ownerDisplayName,
        message = "",
        wallet = currentWallet,
        contactRequestKasBalanceChecker = contactRequestKasBalanceChecker,
        scope = scope,
        deepLinkClaim = durableClaim
    )
}
