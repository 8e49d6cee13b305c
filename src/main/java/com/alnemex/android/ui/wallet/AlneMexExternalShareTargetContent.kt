/*
 * Shows a share sheet for content that comes from outside the app. It has a header with a close
 * action, a preview of the shared payload, and a list of conversations to choose as the
 * destination. The caller supplies the share, its preview text and both lists. The chosen
 * conversation comes back through onShareToChat, and closing comes back through onDismiss; the
 * composable holds no state of its own.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun AlneMexExternalShareTargetContent(
    share: AlneMexExternalShare,
    preview: String,
    conversationRows: List<ConversationEntity>,
    contacts: List<ContactEntity>,
    onShareToChat: (ConversationEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) gives the title column the rest of the row's width, so the close button
            // keeps its own size at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    alnemexText("Mit AlneMex teilen"),
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                // The subtitle depends only on share.hasItems: with items it says they are sent as
                // chat attachments, and without items it offers a chat draft.
                Text(
                    if (share.hasItems) {
                        alnemexText("Medien und Dateien werden als echte Chat-Anhaenge gesendet.")
                    } else {
                        alnemexText("Als Chat-Entwurf oeffnen.")
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.68f)
                )
            }
            // Close only calls onDismiss; hiding the sheet is left to the caller.
            TextButton(onClick = onDismiss) { Text(alnemexText("Schliessen")) }
        }

        ExternalSharePreviewCard(share = share, previewText = preview)

        Text(
            alnemexText("In Chat teilen"),
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
            style = MaterialTheme.typography.titleSmall
        )
        // An empty conversation list shows a status line instead of an empty list.
        if (conversationRows.isEmpty()) {
            ExternalShareStatusLine(alnemexText("Noch keine Chatkontakte verfuegbar"))
        } else {
            // heightIn caps the list at 320dp, so a long list scrolls inside the sheet instead of
            // pushing the header and preview off screen.
            LazyColumn(
                modifier = Modifier.heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying rows by id keeps each row's identity across list updates, and duplicate
                // ids would make LazyColumn throw. For each row, the contact is the first entry
                // whose address matches peerAddress regardless of case, or null if none matches.
                items(
                    conversationRows,
                    key = { it.id }
                ) { conversation ->
                    ExternalShareConversationRow(
                        conversation = conversation,
                        contact = contacts.firstOrNull { it.address.equals(conversation.peerAddress, ignoreCase = true) },
                        onClick = { onShareToChat(conversation) }
                    )
                }
            }
        }
    }
}
