/*
 * The three outcomes that ContactInviteExistingRoutePolicy.resolve can choose for an invite.
 */
package com.alnemex.android.ui.wallet

internal enum class ContactInviteExistingRouteDecision {
    OpenConversation,
    RequestAlreadyPending,
    Dispatch,
}
