/*
 * Holds the inputs that resolve checks: an existing conversation ID, and whether an outgoing
 * request is pending.
 */
package com.alnemex.android.ui.wallet

internal data class ContactInviteExistingRouteState(
    val conversationId: String? = null,
    val hasPendingOutgoingRequest: Boolean = false,
)
