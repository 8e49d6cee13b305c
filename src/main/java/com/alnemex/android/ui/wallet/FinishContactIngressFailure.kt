package com.alnemex.android.ui.wallet

/**
 * This takes no failure details; it only resumes the pending ingress processing.
 */
internal suspend fun finishContactIngressFailure() {
    // Carry on with whatever contact ingress is still pending.
    ContactInviteDeepLinkInbox.processPendingContactIngress()
}
