/*
 * Package-level entry point that runs one contact-ingress pass on the inbox.
 */
package com.alnemex.android.ui.wallet

internal suspend fun resumePendingIngress() {
    ContactInviteDeepLinkInbox.processPendingContactIngress()
}
