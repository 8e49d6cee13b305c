/*
 * Resumes pending ingress by running the same inbox processing pass.
 */
package com.alnemex.android.ui.wallet

internal suspend fun resumeAllPendingIngress() {
    ContactInviteDeepLinkInbox.processPendingContactIngress()
}
