/*
 * Chooses bubble and text colours for chat messages. Outbound bubbles take a configurable colour,
 * while inbound bubbles use fixed theme colours. The outbound text colour is settled once, by a
 * contrast check against the outbound bubble. Both normal and muted outbound text then build on
 * that result.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.alnemex.android.ui.theme.AlneMexBubble
import com.alnemex.android.ui.theme.AlneMexPanelHigh
import com.alnemex.android.ui.theme.AlneMexSky

internal data class ContactChatBubbleStyle(
    val outboundBubbleColor: Color = chatOutboundBubble,
    val outboundTextColor: Color = chatBubbleText,
) {
    /**
     * Computed once per instance, so the contrast check does not run again on each text colour
     * lookup.
     */
    private val readableOutboundTextColor = readableChatSurfaceForeground(
        backgroundColor = outboundBubbleColor,
        preferredColor = outboundTextColor,
    )

    fun bubbleColor(isOutbound: Boolean): Color {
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
            // Muted outbound text keeps the contrast-checked colour and only lowers its alpha,
            // which defaults to 0.78.
            readableOutboundTextColor.copy(alpha = alpha)
        } else {
            chatBubbleMutedText.copy(alpha = alpha)
        }
    }
}

private val chatOutboundBubble = AlneMexBubble
private val chatInboundBubble = AlneMexPanelHigh
private val chatBubbleText = Color.White
private val chatBubbleMutedText = AlneMexSky

/**
 * Keeps the preferred text colour when it reaches a 4.5:1 contrast on the background, else falls
 * back to white or black, whichever contrasts more.
 */
private fun readableChatSurfaceForeground(backgroundColor: Color, preferredColor: Color): Color {
    val background = backgroundColor.luminance()
    fun contrast(foreground: Color): Float {
        val text = foreground.luminance()
        // The ratio is (lighter + 0.05) / (darker + 0.05), which runs from 1 for equal luminance
        // up to 21 for white on black (1.05 / 0.05).
        return (maxOf(text, background) + 0.05f) / (minOf(text, background) + 0.05f)
    }
    if (contrast(preferredColor) >= 4.5f) return preferredColor
    // For a background of luminance 0.5, white gives 1.05 / 0.55 ≈ 1.9 and black gives 0.55 / 0.05
    // = 11, so black wins; ties go to white.
    return if (contrast(Color.White) >= contrast(Color.Black)) Color.White else Color.Black
}
