/*
 * Builds the translation section of a contact's settings on top of SettingsSection, with the id
 * "translation". Each switch or language choice passes onTranslationChange a copy of translation
 * with one field changed. The caller stores it and recomposes with the new value. The summary
 * shows the disabled label when the feature is off, the global-defaults label while the contact
 * follows them, and otherwise the display name of the outgoing target language.
 * TranslationLanguageChoice opens a dialog with the shared language picker and turns a blank
 * selection into null.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.alnemex.android.chat.ContactTranslationPreferences
import com.alnemex.android.chat.TranslationLanguageCatalog
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGlassElevated

/**
 * A contact's translation settings: global defaults or its own languages for outgoing and
 * incoming text, and the automatic translation switches. Without the translation feature only a
 * note is shown.
 */
@Composable
internal fun TranslationSettingsSection(
    translation: ContactTranslationPreferences,
    featureEnabled: Boolean,
    expandedId: String?,
    onExpandedIdChange: (String?) -> Unit,
    onTranslationChange: (ContactTranslationPreferences) -> Unit,
) {
    SettingsSection(
        id = "translation",
        title = alnemexText("Uebersetzung"),
        summary = when {
            !featureEnabled -> alnemexText("Nicht aktiviert")
            translation.usesGlobalDefaults -> alnemexText("Globale Einstellungen")
            else -> TranslationLanguageCatalog.displayName(translation.outgoingTargetLanguageCode)
        },
        icon = Icons.Filled.Translate,
        expandedId = expandedId,
        onExpandedIdChange = onExpandedIdChange,
    ) {
        // When the feature is off, only the note is shown and the contact's values are neither
        // shown nor changed.
        if (!featureEnabled) {
            Text(alnemexText("Die Uebersetzung ist in den App-Einstellungen ausgeschaltet."), style = MaterialTheme.typography.bodySmall)
            return@SettingsSection
        }
        TranslationSwitchRow(alnemexText("Globale Einstellungen verwenden"), translation.usesGlobalDefaults) {
            onTranslationChange(translation.copy(usesGlobalDefaults = it))
        }
        // While global defaults are used, the contact's own languages and switches are hidden but
        // kept in the preferences. Turning the switch off shows them again as they were.
        if (translation.usesGlobalDefaults) return@SettingsSection
        TranslationLanguageChoice(alnemexText("Ausgehend uebersetzen nach"), translation.outgoingTargetLanguageCode) {
            onTranslationChange(translation.copy(outgoingTargetLanguageCode = it))
        }
        TranslationLanguageChoice(alnemexText("Eingehend anzeigen in"), translation.incomingDisplayLanguageCode) {
            onTranslationChange(translation.copy(incomingDisplayLanguageCode = it))
        }
        TranslationSwitchRow(alnemexText("Ausgehende Nachrichten automatisch uebersetzen"), translation.autoTranslateOutgoing) {
            onTranslationChange(translation.copy(autoTranslateOutgoing = it))
        }
        TranslationSwitchRow(alnemexText("Uebersetzung vor dem Senden pruefen"), translation.reviewBeforeSendingTranslation) {
            onTranslationChange(translation.copy(reviewBeforeSendingTranslation = it))
        }
        TranslationSwitchRow(alnemexText("Eingehende Nachrichten automatisch uebersetzen"), translation.autoTranslateIncoming) {
            onTranslationChange(translation.copy(autoTranslateIncoming = it))
        }
        TranslationSwitchRow(alnemexText("Original neben der Uebersetzung zeigen"), translation.showOriginalAlongsideTranslation) {
            onTranslationChange(translation.copy(showOriginalAlongsideTranslation = it))
        }
    }
}

/**
 * A label fills the row's free width, with a switch at its end that reports the new checked value.
 */
@Composable
private fun TranslationSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A language setting: its current language, and the searchable picker on tap; "" clears it. */
@Composable
private fun TranslationLanguageChoice(label: String, code: String?, onSelect: (String?) -> Unit) {
    val context = LocalContext.current
    // Both states are remembered per choice, so the outgoing and incoming pickers keep separate
    // open flags and search queries. The query also survives closing the dialog.
    val pickerOpen = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { pickerOpen.value = true }) { Text(TranslationLanguageCatalog.displayName(code)) }
    }
    if (pickerOpen.value) {
        // Dismissing the dialog only closes it and reports no selection.
        Dialog(onDismissRequest = { pickerOpen.value = false }) {
            Surface(color = AlneMexGlassElevated) {
                // The options are filtered by the current query on each recomposition.
                // selectedCode is empty when no language is set, and a blank selection clears the
                // setting to null before the dialog closes.
                TranslationLanguageSettingsPickerContent(
                    title = label,
                    context = context,
                    onSelect = { selected ->
                        onSelect(selected.ifBlank { null })
                        pickerOpen.value = false
                    },
                    options = TranslationLanguageCatalog.filtered(query.value),
                    selectedCode = code.orEmpty(),
                    query = query,
                    onDismiss = { pickerOpen.value = false },
                )
            }
        }
    }
}
