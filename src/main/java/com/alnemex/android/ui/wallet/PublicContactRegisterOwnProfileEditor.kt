package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.PublicContactRegisterProfile
import com.alnemex.android.i18n.alnemexText

/** Edits the own public register profile: name, bio and visibility, then reload or publish. */
@Composable
internal fun PublicContactRegisterOwnProfileEditor(
    displayName: String,
    bio: String,
    isPublic: Boolean,
    publishedProfile: PublicContactRegisterProfile?,
    status: String?,
    isLoading: Boolean,
    isPublishing: Boolean,
    onDisplayNameChange: (String) -> Unit,
    onBioChange: (String) -> Unit,
    onIsPublicChange: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onPublish: () -> Unit,
) {
    val busy = isLoading || isPublishing
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = displayName,
            onValueChange = onDisplayNameChange,
            enabled = !busy,
            label = { Text(alnemexText("Name")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = bio,
            onValueChange = onBioChange,
            enabled = !busy,
            label = { Text(alnemexText("Bio")) },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Switch(checked = isPublic, onCheckedChange = onIsPublicChange, enabled = !busy)
            Text(if (isPublic) alnemexText("Auffindbar") else alnemexText("Nicht auffindbar"))
        }
        status?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onRefresh, enabled = !busy) { PublicContactRegisterOwnProfileEditorRefreshLabel(isLoading) }
            Button(onClick = onPublish, enabled = !busy && displayName.isNotBlank()) {
                PublicContactRegisterOwnProfileEditorSaveLabel(isPublishing, isPublic)
            }
        }
    }
}
