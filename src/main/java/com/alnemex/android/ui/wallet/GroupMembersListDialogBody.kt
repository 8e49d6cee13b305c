/*
 * Renders the body of a group members dialog: a title row with a close icon, a height-capped
 * scrolling list of participants, and a footer of action buttons. Each participant row is handed
 * to GroupMembersListItem together with the caller's lookup maps and callbacks, unchanged. A row's
 * avatar-preview request is written into the caller-owned avatarPreviewAddress state, so the
 * caller decides how to show the preview. Both close controls call the same onDismiss, and the
 * manage button appears only when canManageMembers is true.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsProfileInfo

/**
 * Holds no state of its own. Everything shown comes from the parameters, and its only write is to
 * avatarPreviewAddress.
 */
@Composable
internal fun GroupMembersListDialogBody(
    visibleParticipants: List<GroupParticipantEntity>,
    contactsByAddress: Map<String, ContactEntity>,
    walletAddress: String,
    ownSenderVisual: ChatReplySenderVisual,
    senderVisualsByAddress: Map<String, ChatReplySenderVisual>,
    knsProfilesByAddress: Map<String, KnsProfileInfo>,
    acceptedContactAddresses: Set<String>,
    ownSenderDisplayName: String,
    onRequestParticipantContact: (GroupParticipantEntity) -> Unit,
    onDismiss: () -> Unit,
    avatarPreviewAddress: MutableState<String?>,
    canManageMembers: Boolean,
    onManageMembers: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // weight(1f) gives the title all the width the 36 dp close button leaves free.
            // Single-line ellipsis stops long text from pushing the button out of the row.
            Text(
                text = alnemexText("Mitglieder"),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                Icon(
                    painter = alnemexIcon(AlneMexIcon.Close),
                    contentDescription = alnemexText("Schließen"),
                    tint = KBColors.TextDim
                )
            }
        }
        // Up to 390 dp the list shrinks to fit its rows. Past that height it scrolls inside the
        // dialog instead of making the dialog taller.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 390.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by address ties each row's state to its participant when the list changes.
            // LazyColumn rejects duplicate keys, so every address must be unique. A row's preview
            // callback stores the address it passes.
            items(visibleParticipants, key = { it.address }) { member ->
                GroupMembersListItem(
                    member = member,
                    contact = member.contactFor(contactsByAddress),
                    walletAddress = walletAddress,
                    ownSenderVisual = ownSenderVisual,
                    senderVisuals = senderVisualsByAddress,
                    knsProfilesByAddress = knsProfilesByAddress,
                    acceptedContactAddresses = acceptedContactAddresses,
                    ownDisplayName = ownSenderDisplayName,
                    onRequestContact = onRequestParticipantContact,
                    onOpenAvatarPreview = { value -> avatarPreviewAddress.value = value }
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // With Arrangement.End the buttons sit at the right. Without manage rights, the close
            // button stands there alone.
            if (canManageMembers) {
                TextButton(onClick = onManageMembers) { Text(alnemexText("Mitglieder verwalten")) }
            }
            TextButton(onClick = onDismiss) { Text(alnemexText("Schließen")) }
        }
    }
}
