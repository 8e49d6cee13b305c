/*
 * Holds the user's notification preferences. Each default matches the fallback the store uses for
 * a missing value.
 */
package com.alnemex.android.push

data class AlneMexNotificationSettings(
    val vibrationMode: AlneMexNotificationVibrationMode = AlneMexNotificationVibrationMode.OutsideOpenChat,
    val vibrationStrength: AlneMexNotificationVibrationStrength = AlneMexNotificationVibrationStrength.Light,
    val previewMode: AlneMexNotificationPreviewMode = AlneMexNotificationPreviewMode.Detailed,
    val readReceiptMode: AlneMexReadReceiptMode = AlneMexReadReceiptMode.PushOnly,
) {
    /**
     * OutsideOpenChat vibrates only when activeChatOpen is false.
     */
    fun shouldVibrate(activeChatOpen: Boolean): Boolean = when (vibrationMode) {
        AlneMexNotificationVibrationMode.Off -> false
        AlneMexNotificationVibrationMode.OutsideOpenChat -> !activeChatOpen
        AlneMexNotificationVibrationMode.Always -> true
    }
}
