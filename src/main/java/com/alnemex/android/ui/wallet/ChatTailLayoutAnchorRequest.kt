/*
 * Pairs a layout revision with the LazyListLayoutInfo captured before the request and a terminal
 * item index.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListLayoutInfo

internal data class ChatTailLayoutAnchorRequest(
    val revision: ChatTailLayoutRevision,
    val layoutInfoBeforeRequest: LazyListLayoutInfo,
    val terminalIndex: Int,
)
