/*
 * Tests the upload progress reducer. relay maps a RelayUploadPhase to a ChatUploadPhase and passes
 * the previous model to updateChatUploadProgress, so each call builds on the last result. The
 * first test walks a bubble from Preparing to Completed and checks that bytes and phase never move
 * back. The second checks that a negative total is clamped.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.RelayUploadPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChatUploadProgressTest {
    private fun relay(
        current: ChatUploadProgressModel,
        uploaded: Long,
        total: Long,
        phase: RelayUploadPhase,
        now: Long,
    ) = updateChatUploadProgress(current, uploaded, total, relayUploadPhaseToChatUploadPhase(phase), now)

    @Test
    fun relayEventsMoveTheBubbleForwardOnly() {
        val start = chatAttachmentPreparationProgress(
            uploadId = "u1",
            walletScopeId = "kaspa:qwallet",
            conversationId = "c1",
            hint = ChatAttachmentPreparationHint(mimeType = "image/jpeg", fileName = "a.jpg"),
            nowMillis = 0L,
        )
        assertEquals(ChatUploadPhase.Preparing, start.phase)
        // 500 of 1_000 bytes gives a fraction of 0.5.
        val half = relay(start, 500L, 1_000L, RelayUploadPhase.Uploading, 1_000L)
        assertEquals(0.5f, half.progressFraction, 0.001f)
        // A late, smaller report does not move the bar back.
        val late = relay(half, 300L, 1_000L, RelayUploadPhase.Uploading, 1_500L)
        // 300 is below the 500 already shown, so uploadedBytes stays 500.
        assertEquals(500L, late.uploadedBytes)
        // Once finalizing, a stray upload report keeps the phase and the bytes.
        val finalizing = relay(late, 1_000L, 1_000L, RelayUploadPhase.Finalizing, 2_000L)
        val stray = relay(finalizing, 10L, 1_000L, RelayUploadPhase.Uploading, 2_100L)
        assertEquals(ChatUploadPhase.Finalizing, stray.phase)
        assertEquals(1_000L, stray.uploadedBytes)
        // Completed reports 0 bytes, yet uploadedBytes is set to the full total and the
        // remaining-time estimate is cleared.
        val done = relay(stray, 0L, 1_000L, RelayUploadPhase.Completed, 2_500L)
        assertEquals(ChatUploadPhase.Completed, done.phase)
        assertEquals(done.totalBytes, done.uploadedBytes)
        assertNull(done.estimatedRemainingSeconds)
    }

    @Test
    fun aNegativeTotalIsTreatedAsOneByte() {
        val start = chatAttachmentPreparationProgress(
            uploadId = "u2",
            walletScopeId = "kaspa:qwallet",
            conversationId = "c1",
            hint = ChatAttachmentPreparationHint.File,
            nowMillis = 0L,
        )
        val next = relay(start, 50L, -5L, RelayUploadPhase.Uploading, 1_000L)
        // A total of -5 becomes 1, and the 50 uploaded bytes are capped at that total of 1.
        assertEquals(1L, next.totalBytes)
        assertEquals(1L, next.uploadedBytes)
    }
}
