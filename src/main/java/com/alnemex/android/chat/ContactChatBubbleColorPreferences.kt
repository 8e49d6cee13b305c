/*
 * Holds a contact's bubble and text colors as ARGB ints. sanitized forces both alpha bytes to
 * 0xFF, so stored colors come out opaque.
 */
package com.alnemex.android.chat

data class ContactChatBubbleColorPreferences(
    val bubbleColorArgb: Int = DefaultContactBubbleColorArgb,
    val textColorArgb: Int = DefaultContactBubbleTextColorArgb,
) {
    fun sanitized(): ContactChatBubbleColorPreferences =
        copy(
            bubbleColorArgb = bubbleColorArgb.withOpaqueAlpha(),
            textColorArgb = textColorArgb.withOpaqueAlpha(),
        )
}
