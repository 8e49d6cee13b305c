/*
 * Releases a deep-link invite claim, returning the inbox's release result.
 */
package com.alnemex.android.ui.wallet

internal suspend fun releaseContactInviteClaim(claim: ContactInviteDispatchClaim): Boolean =
    ContactInviteDeepLinkInbox.releaseClaim(claim)
