/*
 * Turns a balance-state callback into an inbox feed: each invoked state is offered to the inbox.
 */
package com.alnemex.android.ui.wallet

private class ContactRequestKasBalanceOffer(
    private val inbox: ContactRequestKasBalanceBlockInbox
) : (ContactRequestKasBalanceState) -> Unit {
    override fun invoke(state: ContactRequestKasBalanceState) {
        inbox.offer(state)
    }
}
