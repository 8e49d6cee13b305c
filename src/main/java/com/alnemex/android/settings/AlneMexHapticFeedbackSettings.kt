/*
 * Holds one vibration strength per haptic channel, all Light by default. strengthFor and
 * withStrength route each channel to its own field, and withStrength returns a copy, so an
 * instance never changes. summary shows one label when all three strengths match and otherwise
 * builds a mixed string from all three.
 */
package com.alnemex.android.settings

import android.content.Context

import com.alnemex.android.R

data class AlneMexHapticFeedbackSettings(
    val sendButtonStrength: AlneMexHapticFeedbackStrength = AlneMexHapticFeedbackStrength.Light,
    val chatStrength: AlneMexHapticFeedbackStrength = AlneMexHapticFeedbackStrength.Light,
    val generalStrength: AlneMexHapticFeedbackStrength = AlneMexHapticFeedbackStrength.Light,
) {
    fun strengthFor(channel: AlneMexHapticFeedbackChannel): AlneMexHapticFeedbackStrength =
        when (channel) {
            AlneMexHapticFeedbackChannel.SendButton -> sendButtonStrength
            AlneMexHapticFeedbackChannel.Chat -> chatStrength
            AlneMexHapticFeedbackChannel.General -> generalStrength
        }

    fun withStrength(
        channel: AlneMexHapticFeedbackChannel,
        strength: AlneMexHapticFeedbackStrength,
    ): AlneMexHapticFeedbackSettings =
        when (channel) {
            AlneMexHapticFeedbackChannel.SendButton -> copy(sendButtonStrength = strength)
            AlneMexHapticFeedbackChannel.Chat -> copy(chatStrength = strength)
            AlneMexHapticFeedbackChannel.General -> copy(generalStrength = strength)
        }

    fun summary(context: Context): String =
        if (sendButtonStrength == chatStrength && chatStrength == generalStrength) {
            sendButtonStrength.label(context)
        } else {
            context.getString(
                R.string.haptic_summary_mixed,
                sendButtonStrength.label(context),
                chatStrength.label(context),
                generalStrength.label(context),
            )
        }
}
