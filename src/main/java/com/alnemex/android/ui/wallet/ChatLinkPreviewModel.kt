package com.alnemex.android.ui.wallet

/**
 * alnemexInviteKind stays null unless the preview is built with it.
 */
data class ChatLinkPreviewModel(
    val url: String,
    val domain: String,
    val title: String,
    val alnemexInviteKind: AlneMexInviteLinkPreviewKind? = null,
)
