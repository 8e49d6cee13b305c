/*
 * Draws the sender-disclosure step of a direct-invite dialog as a scrolling column: an avatar and
 * name header, the disclosure text, and a single-line name field. The name is held by the caller,
 * not here: each edit goes out through onStateChange as a new SenderDisclosure, and the field only
 * changes once the caller passes that state back. The field's label and supporting text come from
 * the copy object through two small helpers.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy

@Composable
private fun GrowthDirectInviteDialogBody(
    state: GrowthDirectInviteDialogState,
    copy: ContactGrowthDirectInviteCopy,
    localAvatar: GrowthDirectInviteAvatarUi?,
    onStateChange: (GrowthDirectInviteDialogState) -> Unit,
) {
    // The column is capped at 360dp tall and scrolls when its content is taller.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This body is only shown for the sender disclosure step
        state as GrowthDirectInviteDialogState.SenderDisclosure
        // The cast above throws ClassCastException for any other state, so callers must pass
        // SenderDisclosure; after it, state is smart-cast here.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The avatar shows the edited name; a null localAvatar stays null.
            GrowthDirectInviteAvatar(localAvatar?.copy(displayName = state.displayName))
            Text(
                text = state.displayName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
            )
        }
        Text(copy.senderDisclosureBody)
        // Each edit keeps the current recipientLabel.
        OutlinedTextField(
            value = state.displayName,
            onValueChange = {
                onStateChange(GrowthDirectInviteDialogState.SenderDisclosure(it, state.recipientLabel))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { GrowthDirectInviteFieldLabel(copy) },
            supportingText = { GrowthDirectInviteFieldPlaceholder(copy) },
            singleLine = true,
        )
    }
}

@Composable
private fun GrowthDirectInviteFieldLabel(copy: ContactGrowthDirectInviteCopy) {
    Text(copy.displayNameLabel)
}

@Composable
private fun GrowthDirectInviteFieldPlaceholder(copy: ContactGrowthDirectInviteCopy) {
    Text(copy.displayNamePrivacy)
}
