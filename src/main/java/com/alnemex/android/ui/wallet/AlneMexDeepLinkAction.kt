/*
 * Represents each outcome of reading an incoming link as a closed set of cases, so a `when` over
 * it can be exhaustive; the navigation cases keep the raw link beside the parsed target.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.auth.AuthLink

internal sealed class AlneMexDeepLinkAction {
    object None : AlneMexDeepLinkAction()
    data class Auth(val link: AuthLink) : AlneMexDeepLinkAction()
    object OpenInstallInvite : AlneMexDeepLinkAction()
    data class OpenTab(val rawDeepLink: String, val tab: AppTab) : AlneMexDeepLinkAction()
    /**
     * postId may be null, so this case can be built without a specific post.
     */
    data class OpenPulse(val rawDeepLink: String, val postId: String?) : AlneMexDeepLinkAction()
    data class OpenPulseComposer(val rawDeepLink: String, val text: String) : AlneMexDeepLinkAction()
    data class OpenConversation(
        val rawDeepLink: String,
        val conversationId: String,
        val jumpToMessageId: Long?,
    ) : AlneMexDeepLinkAction()
}
