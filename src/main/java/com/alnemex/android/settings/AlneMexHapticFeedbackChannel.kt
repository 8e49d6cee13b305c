package com.alnemex.android.settings

import android.content.Context

import com.alnemex.android.R

/**
 * Each channel has its own stored strength, so a new entry needs a branch in
 * AlneMexHapticFeedbackSettings and a store key.
 */
enum class AlneMexHapticFeedbackChannel(
    private val labelRes: Int,
    private val descriptionRes: Int,
) {
    SendButton(R.string.haptic_channel_send_button, R.string.haptic_channel_send_button_description),
    Chat(R.string.haptic_channel_chat, R.string.haptic_channel_chat_description),
    General(R.string.haptic_channel_general, R.string.haptic_channel_general_description);

    fun label(context: Context): String = context.getString(labelRes)
    fun description(context: Context): String = context.getString(descriptionRes)
}
