/*
 * Renders the scrollable body of a profile edit dialog: a title, an avatar section, a name field
 * and a dismiss/save row. The caller owns all drafts and flags and passes them in, and the
 * composable only reads them and forwards user actions through the callbacks. While isSaving is
 * true, every input and button here is disabled.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey

@Composable
internal fun ProfileEditorDialogContent(
    copy: ContactProfileHubCopy,
    avatarSqlBitmap: SqlCompactBitmap?,
    avatarSqlEmoji: String?,
    avatarDraftImagePath: String?,
    avatarCleared: Boolean,
    isSaving: Boolean,
    onPickEmoji: () -> Unit,
    onPickImage: () -> Unit,
    onRemoveAvatar: () -> Unit,
    nameDraft: String,
    onNameChange: (String) -> Unit,
    isNameInvalid: Boolean,
    nameErrorKey: ContactProfileHubTextKey?,
    onDismiss: () -> Unit,
    normalizedName: String?,
    onSave: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(18.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            copy.get(ContactProfileHubTextKey.ProfileEditTitle),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )

        Text(
            copy.get(ContactProfileHubTextKey.ProfileAvatarAction),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
        // Avatar picking is disabled during a save, so a new emoji or image pick cannot change the
        // draft while onSave is in progress.
        ProfileAvatarChooser(
            copy = copy,
            avatarSqlBitmap = avatarSqlBitmap,
            avatarSqlEmoji = avatarSqlEmoji,
            avatarDraftImagePath = avatarDraftImagePath,
            avatarCleared = avatarCleared,
            isEnabled = !isSaving,
            onPickEmoji = onPickEmoji,
            onPickImage = onPickImage
        )
        // The remove action appears only if an avatar source exists and has not already been
        // cleared. The source can be a draft image, a stored bitmap, or a non-blank emoji. For
        // example, an emoji of " " with no bitmap or draft hides the row. Once avatarCleared is
        // true, the row is hidden even if those sources are still present.
        if (!avatarCleared && (avatarDraftImagePath != null || avatarSqlBitmap != null || !avatarSqlEmoji.isNullOrBlank())) {
            AlneMexGlassActionRow(
                title = copy.get(ContactProfileHubTextKey.ProfileRemoveAvatar),
                description = null,
                badge = null,
                icon = Icons.Filled.Delete,
                enabled = !isSaving,
                expanded = false,
                onClick = onRemoveAvatar
            )
        }

        // The error state and the message come from separate inputs. isNameInvalid drives the red
        // styling, while supporting text is shown only when nameErrorKey is non-null, so the two
        // can disagree.
        OutlinedTextField(
            value = nameDraft,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            label = { ProfileNameLabel(copy) },
            supportingText = { nameErrorKey?.let { Text(copy.get(it)) } },
            isError = isNameInvalid,
            singleLine = true,
            colors = alneMexGlassTextFieldColors()
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                ProfileDismissLabel(copy)
            }
            // Save needs a non-null normalizedName, so a name draft the caller could not normalize
            // cannot be saved. Disabling the button during a save stops repeated taps from calling
            // onSave again.
            Button(onClick = onSave, enabled = !isSaving && normalizedName != null) {
                ProfileSaveLabel(isSaving, copy)
            }
        }
    }
}
