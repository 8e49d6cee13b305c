/*
 * Navigation is allowed only for a non-blank conversation id when no fullscreen QR link is set.
 */
package com.alnemex.android.ui.wallet

object ContactInviteCompletionPresentationPolicy {
    fun canNavigate(conversationId: String?, fullscreenQrDeepLink: String?): Boolean =
        !conversationId.isNullOrBlank() && fullscreenQrDeepLink == null
}
