/*
 * Renders the action menu for a chat bubble as a black rounded card that quotes the targeted
 * message and then lists action rows, each passing its tap to the matching callback from the
 * caller. The caller decides which optional rows appear (translate, save) and whether the three
 * rows tied to a transaction are enabled. The composable keeps no state of its own, so everything
 * it shows comes from its parameters.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

@Composable
internal fun ChatBubbleActionDialogContent(
    target: ChatReplyPreviewModel,
    onReply: () -> Unit,
    onAddReaction: () -> Unit,
    showTranslate: Boolean,
    onTranslate: () -> Unit,
    onCopy: () -> Unit,
    showSave: Boolean,
    onSave: () -> Unit,
    onDeleteForMe: () -> Unit,
    hasTransactionId: Boolean,
    onDeleteForEveryone: () -> Unit,
    onCopyTransactionId: () -> Unit,
    onOpenExplorer: () -> Unit
) {
    // The border and the surface use the same 18dp corner shape, so the 1dp outline follows the
    // rounded corners. Both elevations are zero, so only that faint outline sets the card apart
    // from what lies behind it.
    androidx.compose.material3.Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, AlneMexMintGlow.copy(alpha = 0.18f)), RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        color = Color.Black,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The quoted target sits above every action row, so the actions below are read as
            // applying to that message.
            ReplyQuoteCard(model = target)
            ChatBubbleActionRow(alnemexText("Antwort erstellen"), "↩", onClick = onReply)
            ChatBubbleActionRow(alnemexText("Reaktion hinzufuegen"), "☺", onClick = onAddReaction)
            // When their flags are false, the Translate and Save rows are left out of the list
            // entirely rather than shown disabled.
            if (showTranslate) {
                ChatBubbleActionRow(alnemexText("Uebersetzen"), "文", onClick = onTranslate)
            }
            ChatBubbleActionRow(alnemexText("Kopieren"), "⧉", onClick = onCopy)
            if (showSave) {
                ChatBubbleActionRow(alnemexText("Speichern"), "↓", onClick = onSave)
            }
            ChatBubbleActionRow(alnemexText("Fuer mich loeschen"), "⌫", onClick = onDeleteForMe)
            // Without a transaction id, these last three rows still appear but are passed enabled
            // = false; delete-for-me above stays available either way.
            ChatBubbleActionRow(
                alnemexText("Fuer alle loeschen"),
                "⌧",
                enabled = hasTransactionId,
                onClick = onDeleteForEveryone
            )
            ChatBubbleActionRow(
                alnemexText("Transaktions-ID kopieren"),
                "#",
                enabled = hasTransactionId,
                onClick = onCopyTransactionId
            )
            ChatBubbleActionRow(
                alnemexText("Im Explorer oeffnen"),
                "⌖",
                enabled = hasTransactionId,
                onClick = onOpenExplorer
            )
        }
    }
}
