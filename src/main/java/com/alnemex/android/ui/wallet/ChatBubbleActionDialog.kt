/*
 * Two dialogs for one chat message bubble: an action menu and an emoji reaction picker, each in a
 * platform Dialog that reports a back press or outside tap through onDismiss. The action menu adds
 * no logic of its own and forwards every flag and callback to ChatBubbleActionDialogContent. The
 * picker shows a title, the target's text from EmojiReactionPickerPresentationPolicy.targetText,
 * and a grid built from chatReactionPickerEmojis. Neither dialog closes itself when a choice is
 * made, so the caller closes it by no longer composing it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alnemex.android.i18n.alnemexText

/** The action menu of one message bubble, shown as a dialog over the chat. */
@Composable
internal fun ChatBubbleActionDialog(
    target: ChatReplyPreviewModel,
    hasTransactionId: Boolean,
    showSave: Boolean,
    showTranslate: Boolean,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onAddReaction: () -> Unit,
    onCopy: () -> Unit,
    onSave: () -> Unit,
    onTranslate: () -> Unit,
    onCopyTransactionId: () -> Unit,
    onOpenExplorer: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
) {
    // Dialog only asks to close through onDismiss; the menu stays on screen until the caller stops
    // composing ChatBubbleActionDialog.
    Dialog(onDismissRequest = onDismiss) {
        ChatBubbleActionDialogContent(
            target = target,
            onReply = onReply,
            onAddReaction = onAddReaction,
            showTranslate = showTranslate,
            onTranslate = onTranslate,
            onCopy = onCopy,
            showSave = showSave,
            onSave = onSave,
            onDeleteForMe = onDeleteForMe,
            hasTransactionId = hasTransactionId,
            onDeleteForEveryone = onDeleteForEveryone,
            onCopyTransactionId = onCopyTransactionId,
            onOpenExplorer = onOpenExplorer,
        )
    }
}

/**
 * Twelve reaction choices in grid order; the entry itself is the string handed to onSelect, and
 * twelve fills exactly two rows of six in the picker.
 */
internal val chatReactionPickerEmojis = listOf(
    "\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F",
    "\uD83D\uDD25", "\uD83C\uDF89", "\uD83D\uDC4E", "\uD83D\uDE0D", "\uD83E\uDD14", "\uD83D\uDC40",
)

/** Picks one emoji reaction for a message; the message's text is shown above the choices. */
@Composable
internal fun EmojiReactionPickerDialog(
    target: ChatReplyPreviewModel,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // The column has a black background with 18 dp rounded corners and 14 dp inner padding; the
    // background comes before the padding, so the colour also covers the padded margin.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black, RoundedCornerShape(18.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(alnemexText("Reaktion hinzufuegen"), style = MaterialTheme.typography.titleMedium, color = Color.White)
            Text(
                EmojiReactionPickerPresentationPolicy.targetText(target),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.7f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // chunked(6) turns the twelve entries into two rows of six. A size that is not a
            // multiple of six leaves a shorter last row, which SpaceBetween spreads across the
            // full width.
            chatReactionPickerEmojis.chunked(6).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Each 40 dp cell passes its own emoji to onSelect; the picker does not
                    // dismiss itself, so the caller decides whether selecting also closes it.
                    row.forEach { emoji ->
                        Box(
                            modifier = Modifier.size(40.dp).clickable { onSelect(emoji) },
                            contentAlignment = Alignment.Center,
                        ) { Text(emoji, fontSize = 24.sp) }
                    }
                }
            }
        }
    }
}
