/*
 * Filters a raw string before remote resolution. Non-invite links return null, and contact invite
 * links return null while contacts are disabled. Otherwise the result of resolveRemote is
 * returned.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteLinkClient

internal object ContactInviteRemoteResolutionPolicy {
    suspend fun resolveIfAllowed(
        raw: String,
        contactEnabled: Boolean,
        resolveRemote: suspend (String) -> String?,
    ): String? {
        // Both checks run before resolveRemote, so it is never called for rejected input.
        if (!ContactInviteLinkClient.isInviteLink(raw)) return null
        if (
            !contactEnabled &&
            ContactInviteLinkClient.isContactInviteLink(raw)
        ) {
            return null
        }
        return resolveRemote(raw)
    }
}
