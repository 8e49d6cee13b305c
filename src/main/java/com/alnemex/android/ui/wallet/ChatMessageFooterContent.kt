/*
 * Draws a message footer in bubble mode from state and colours fixed at construction, taking its
 * muted metadata colour (alpha 0.88) and its body colour from the contact bubble style for the
 * message's direction.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable

private class ChatMessageFooterContent(
    private val footerState: ChatMessageFooterState,
    private val isOutbound: Boolean,
    private val routeLabel: String,
    private val contactBubbleStyle: ContactChatBubbleStyle,
) {
    @Composable
    operator fun invoke() {
            ChatMessageFooter(
                state = footerState,
                isOutbound = isOutbound,
                showBubbleFooter = true,
                routeLabel = routeLabel,
                metadataColor = contactBubbleStyle.mutedTextColor(isOutbound, alpha = 0.88f),
                bodyColor = contactBubbleStyle.textColor(isOutbound),
            )
    }
}
