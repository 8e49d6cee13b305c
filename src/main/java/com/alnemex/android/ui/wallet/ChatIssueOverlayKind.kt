/*
 * Lists the kinds of issue overlay a chat can show.
 */
package com.alnemex.android.ui.wallet

enum class ChatIssueOverlayKind {
    UnsupportedKasiaPayload,
}
