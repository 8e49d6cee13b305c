/*
 * Renders the body of a translation consent dialog as a Compose column with a title, two
 * explanatory paragraphs and a row holding a cancel and a confirm button. Visibility is controlled
 * only through the shared showConsentDialog state, which both buttons set to false. The caller
 * owns the settings and receives changes only through onSettingsChange. Nothing here persists
 * state or opens the dialog.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.ChatTranslationSettings
import com.alnemex.android.i18n.alnemexText

/**
 * Takes everything invoke needs as constructor values, so invoke always works from the settings
 * instance passed in at construction.
 */
private class ChatTranslationConsentContent(
    private val context: Context,
    private val showConsentDialog: MutableState<Boolean>,
    private val settings: ChatTranslationSettings,
    private val onSettingsChange: (ChatTranslationSettings) -> Unit,
) {

    /**
     * Defining invoke lets an instance be called like a composable function; it must run inside a
     * composition because it calls other composables.
     */
    @Composable
    operator fun invoke() {
        Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(alnemexText("Uebersetzung aktivieren"), style = MaterialTheme.typography.titleLarge)
                    // Both paragraphs use white at 78 percent alpha so they sit below the
                    // default-colored title, and every shown string passes through alnemexText
                    // before display.
                    Text(
                        alnemexText("AlneMex sendet ausgewaehlte Texte zur Uebersetzung an AlneMex Cloud und xAI. Inhalte koennen dort zur Missbrauchspruefung kurzzeitig verarbeitet werden."),
                        color = Color.White.copy(alpha = 0.78f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        alnemexText("Bitte aktiviere die Funktion nur, wenn du damit einverstanden bist. Fuer besonders sensible Inhalte solltest du manuell entscheiden oder die Funktion ausgeschaltet lassen."),
                        color = Color.White.copy(alpha = 0.78f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel only hides the dialog and never calls onSettingsChange, so the
                        // settings stay as they were.
                        TextButton(
                            onClick = { showConsentDialog.value = false },
                            content = { Text(alnemexText("Abbrechen")) },
                        )
                        // The dialog is hidden before the callback runs, and the copy arguments
                        // bind by parameter position, so reordering ChatTranslationSettings'
                        // constructor would change which fields receive true and 1.
                        Button(
                            onClick = {
                                performActionHaptic(context)
                                showConsentDialog.value = false
                                // Enable translation; the second field is set to 1, the rest keep their values
                                onSettingsChange(
                                    settings.copy(
                                        true,
                                        1,
                                    ),
                                )
                            },
                            content = { Text(alnemexText("Aktivieren")) },
                        )
                    }
                }
    }
}
