/*
 * Keeps the accepted state on an incoming open only for a refresh or contact invite that is not
 * locally deleted and has a stored contact or accepted request.
 */
package com.alnemex.android.protocol

object ContactInviteV2HandshakeStatePolicy {

    fun shouldKeepAcceptedOnIncomingOpen(
        isRefresh: Boolean,
        isContactInvite: Boolean,
        isLocallyDeleted: Boolean,
        hasStoredContact: Boolean,
        hasAcceptedRequest: Boolean
    ): Boolean =
        (isRefresh || isContactInvite) &&
            !isLocallyDeleted &&
            (hasStoredContact || hasAcceptedRequest)
}
