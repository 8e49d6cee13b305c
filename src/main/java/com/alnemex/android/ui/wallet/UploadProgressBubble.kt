/*
 * Draws outgoing placeholder bubbles for uploads in progress: either one upload, or a batch of
 * visual media under a count header. Both use UploadBubbleFrame, which right-aligns a bubble of at
 * most 280 dp in the outgoing colours. Both also use UploadProgressLines, which shows the title, a
 * bar for the current phase and a status line.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexMint

/** An outbound bubble for one upload that has no final message row yet. */
@Composable
internal fun UploadProgressBubble(upload: ChatUploadProgressModel, style: ContactChatBubbleStyle) {
    UploadBubbleFrame(style) { UploadProgressLines(upload, style) }
}

/** One outbound bubble for a batch of visual uploads, one progress block per item. */
@Composable
internal fun UploadVisualMediaGroupBubble(submissions: List<ChatUploadProgressModel>, style: ContactChatBubbleStyle) {
    UploadBubbleFrame(style) {
        Text(
            alnemexText("%s Medien", submissions.size.toString()),
            color = style.textColor(true),
            style = MaterialTheme.typography.labelLarge,
        )
        // Each item adds its own title, bar and status line to the same column, so a large batch
        // makes a tall bubble.
        submissions.forEach { upload -> UploadProgressLines(upload, style) }
    }
}

@Composable
private fun UploadBubbleFrame(style: ContactChatBubbleStyle, content: @Composable () -> Unit) {
    // CenterEnd pushes the bubble to the trailing side, where outgoing messages sit.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterEnd) {
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(style.bubbleColor(true), RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { content() }
    }
}

@Composable
private fun UploadProgressLines(upload: ChatUploadProgressModel, style: ContactChatBubbleStyle) {
    val failed = upload.phase == ChatUploadPhase.Failed
    // The title is cut to one line with an ellipsis, so long file names do not wrap.
    Text(upload.title, color = style.textColor(true), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    when (upload.phase) {
        // Only Uploading has a known fraction, so only this phase gets a determinate bar.
        ChatUploadPhase.Uploading -> LinearProgressIndicator(
            progress = { upload.progressFraction },
            modifier = Modifier.fillMaxWidth(),
            color = AlneMexMint,
        )
        // These phases report no measurable progress, so they get an indeterminate bar.
        ChatUploadPhase.Compressing, ChatUploadPhase.Preparing, ChatUploadPhase.Finalizing ->
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = AlneMexMint)
        // Completed and Failed show no bar; a failure shows only through the error colour of the
        // status line.
        ChatUploadPhase.Completed, ChatUploadPhase.Failed -> Unit
    }
    Text(
        "${upload.statusLabel} · ${upload.detailLabel}",
        color = if (failed) AlneMexError else style.mutedTextColor(true),
        style = MaterialTheme.typography.labelSmall,
    )
}
