/*
 * Pushes a voice-recording presence update with isRecording set to false to the conversation's
 * peer address, using the given context.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.push.AlneMexPresencePushManager

private suspend fun sendVoicePresence(
    appContext: Context,
    state: ConversationDetailState
) {
    AlneMexPresencePushManager.sendVoiceRecording(
        context = appContext,
        peerAddress = state.conversation.peerAddress,
        isRecording = false
    )
}
