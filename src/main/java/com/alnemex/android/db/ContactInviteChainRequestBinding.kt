/*
 * Marks an invite chain as bound to an existing incoming live invite, or to a pending outgoing
 * request carrying its row.
 */
package com.alnemex.android.db

internal sealed interface ContactInviteChainRequestBinding {
    data object ExistingIncomingLive : ContactInviteChainRequestBinding

    data class PendingOutgoing(val request: ContactRequestEntity) : ContactInviteChainRequestBinding
}
