/*
 * Renders a language picker: a bold title, a search field that writes its text back into the
 * caller's query state, and a scrolling list that starts with a row for the current selection
 * followed by one row per supplied option. The list shows options exactly as passed in; any
 * filtering by the query happens outside this code. Every row reports a tap through onSelect with
 * a language code.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.TranslationLanguageCatalog
import com.alnemex.android.chat.TranslationLanguageOption
import com.alnemex.android.chat.normalizedLanguageCodeOrNull
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun GroupTranslationLanguagePickerContent(
    options: List<TranslationLanguageOption>,
    selectedCode: String,
    query: MutableState<String>,
    onSelect: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(alnemexText("Zielsprache"), color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text(alnemexText("Suchen")) }, singleLine = true)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                SelectedLanguageSummary(selectedCode, onSelect)
            }
            // Keys come from option.code, so options must have distinct codes; LazyColumn rejects
            // duplicate keys.
            items(options, key = { it.code }) { option ->
                TranslationLanguageRow(option, selectedCode, onSelect)
            }
        }
    }
}

@Composable
private fun SelectedLanguageSummary(selectedCode: String, onSelect: (String) -> Unit) {
    // This row is always drawn as selected, and tapping it passes the raw selectedCode back
    // unchanged.
    GroupTranslationLanguageRow(TranslationLanguageCatalog.displayName(selectedCode), true) { onSelect(selectedCode) }
}

@Composable
private fun TranslationLanguageRow(option: TranslationLanguageOption, selectedCode: String, onSelect: (String) -> Unit) {
    // Only the selected code is normalized before the comparison, so option codes must already be
    // in normalized form. When normalization yields null, no option row is highlighted.
    GroupTranslationLanguageRow(option.displayLabel, selectedCode.normalizedLanguageCodeOrNull() == option.code) { onSelect(option.code) }
}
