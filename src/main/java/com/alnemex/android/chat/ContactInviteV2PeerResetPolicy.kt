/*
 * shouldBypass is true only for incoming contact_invite_v2 messages in Live mode while the local
 * invite is active; a null purpose or mode gives false.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.ContactInviteV2Mode

object ContactInviteV2PeerResetPolicy {
    fun shouldBypass(
        isOutgoing: Boolean,
        purpose: String?,
        inviteMode: ContactInviteV2Mode?,
        isLocalInviteActive: Boolean
    ): Boolean =
        !isOutgoing &&
            purpose == "contact_invite_v2" &&
            inviteMode == ContactInviteV2Mode.Live &&
            isLocalInviteActive
}
