/*
 * Delegates straight to the inbox's pending contact-ingress processing pass.
 */
package com.alnemex.android.ui.wallet

internal suspend fun runProcessPendingContactIngress() {
    ContactInviteDeepLinkInbox.processPendingContactIngress()
}
