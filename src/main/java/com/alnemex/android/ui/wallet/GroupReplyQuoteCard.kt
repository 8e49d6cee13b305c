package com.alnemex.android.ui.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The quoted message above a group message or in the composer; nothing without a quote. A tap
 * opens the quoted message when [onOpenTarget] is given.
 */
@Composable
internal fun GroupReplyQuoteCard(
    preview: ChatReplyPreviewModel?,
    onOpenTarget: ((Long) -> Unit)? = null,
    fillWidth: Boolean = true,
) {
    if (preview == null) return
    var modifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier
    if (onOpenTarget != null) modifier = modifier.clickable { onOpenTarget(preview.targetMessageId) }
    Box(modifier) { ReplyQuoteCard(preview) }
}
