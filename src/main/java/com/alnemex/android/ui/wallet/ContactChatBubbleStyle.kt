package com.alnemex.android.ui.wallet

import androidx.compose.ui.graphics.Color

internal data class ContactChatBubbleStyle(
    val outboundBubbleColor: Color = chatOutboundBubble,
    val outboundTextColor: Color = chatBubbleText,
) {
    /**
     * Computed once per instance. Outbound text and muted text both use this rather than
     * outboundTextColor directly.
     */
    private val readableOutboundTextColor = readableChatSurfaceForeground(
        backgroundColor = outboundBubbleColor,
        preferredColor = outboundTextColor,
    )

    fun bubbleColor(isOutbound: Boolean): Color {
        // Only the outbound bubble is configurable; inbound always uses the fixed palette.
        return if (isOutbound) outboundBubbleColor else chatInboundBubble
    }

    fun textColor(isOutbound: Boolean): Color {
        return if (isOutbound) readableOutboundTextColor else chatBubbleText
    }

    fun mutedTextColor(
        isOutbound: Boolean,
        alpha: Float = 0.78f,
    ): Color {
        return if (isOutbound) {
            readableOutboundTextColor.copy(alpha = alpha)
        } else {
            chatBubbleMutedText.copy(alpha = alpha)
        }
    }
}
