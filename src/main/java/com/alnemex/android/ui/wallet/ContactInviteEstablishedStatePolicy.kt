/*
 * Returns true only when the invite is not locally deleted and either a stored contact or an
 * accepted request exists.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2

object ContactInviteEstablishedStatePolicy {
    fun shouldPreserveAcceptedDuringDispatch(
        invite: ContactInviteV2,
        isLocallyDeleted: Boolean,
        hasStoredContact: Boolean,
        hasAcceptedRequest: Boolean,
    ): Boolean =
        !isLocallyDeleted &&
            (hasStoredContact || hasAcceptedRequest)
}
