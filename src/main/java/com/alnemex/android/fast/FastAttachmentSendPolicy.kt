/*
 * Blocks a Fast send whenever a voice recording, voice draft or attachment draft is present,
 * giving the localized unavailable message as the reason. With none of these present it returns
 * null.
 */
package com.alnemex.android.fast

import com.alnemex.android.i18n.alnemexText

object FastAttachmentSendPolicy {
    val unavailableMessage: String
        get() = alnemexText("Fast-Dateien sind noch nicht aktiviert. Bitte Chain senden oder Text per Fast senden.")

    fun blockedReason(
        hasVoiceRecording: Boolean,
        hasVoiceDraft: Boolean,
        hasAttachmentDraft: Boolean = false
    ): String? {
        if (!hasVoiceRecording && !hasVoiceDraft && !hasAttachmentDraft) return null
        return unavailableMessage
    }
}
