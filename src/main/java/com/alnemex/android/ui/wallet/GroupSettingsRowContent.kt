/*
 * Draws one settings row for group translation: a decorative translate icon, a label and a switch
 * for automatic outgoing translation. The row keeps no state of its own. It reads the given
 * preferences and reports each toggle as a changed copy through the callback, so the caller must
 * supply the updated preferences before the switch shows the new position.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.GroupTranslationPreferences
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * Both values are fixed for each instance, so new preferences need a new instance before the row
 * can show them.
 */
internal class GroupSettingsRowContent(
    private val preferences: GroupTranslationPreferences,
    private val onPreferencesChange: (GroupTranslationPreferences) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null description marks the icon as decorative, since the text beside it carries
            // the meaning.
            Icon(
                imageVector = Icons.Filled.Translate,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = AlneMexMintGlow,
            )
            // Weight 1 gives the label all the width the icon and switch leave, which pushes the
            // switch to the row's end.
            Text(
                text = alnemexText("Ausgehend automatisch uebersetzen"),
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Nur schaltbar, wenn eine Zielsprache gewählt ist
            Switch(
                checked = preferences.autoTranslateOutgoing,
                onCheckedChange = { enabled ->
                    onPreferencesChange(preferences.copy(autoTranslateOutgoing = enabled))
                },
                enabled = preferences.targetLanguageCode != null,
            )
        }
    }
}
