/*
 * Draws the in-progress visual uploads as a single bubble or a grouped bubble, inside a Box that
 * records a media handoff layout trace under the stage active-visual-upload.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

internal class ChatUploadGroupBubble(
    private val entryKey: String,
    private val safeVisualActiveUploads: List<ChatUploadProgressModel>,
    private val mediaHandoffTraceByKey: SnapshotStateMap<String, String>,
    private val contactBubbleStyle: ContactChatBubbleStyle
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier.traceMediaHandoffLayout(
                key = entryKey,
                stage = "active-visual-upload",
                layoutSignature = safeVisualActiveUploads.joinToString(",") { upload ->
                    "${upload.uploadId}:${upload.phase}:${(upload.progressFraction * 100f).toInt()}%"
                },
                traceByKey = mediaHandoffTraceByKey
            )
        ) {
            // Exactly one upload uses the single bubble, while an empty list and two or more
            // uploads both take the group bubble.
            if (safeVisualActiveUploads.size == 1) {
                UploadProgressBubble(upload = safeVisualActiveUploads.first(), style = contactBubbleStyle)
            } else {
                UploadVisualMediaGroupBubble(submissions = safeVisualActiveUploads, style = contactBubbleStyle)
            }
        }
    }
}
