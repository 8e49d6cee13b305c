/*
 * Completes a deep-link invite claim by delegating to the inbox.
 */
package com.alnemex.android.ui.wallet

internal suspend fun completeContactInviteClaim(claim: ContactInviteDispatchClaim) {
    ContactInviteDeepLinkInbox.completeClaim(claim)
}
