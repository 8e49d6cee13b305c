/*
 * Renders a language picker: a title, a search field bound to the caller's query state, a
 * scrolling list with a clearing row followed by one row per option, and a dismiss button. The
 * caller owns both the query and the options list, so any filtering by the query has to happen
 * before the options arrive here. Each tap fires a general haptic pulse and then reports either
 * the chosen code through onSelect or a dismissal through onDismiss.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.TranslationLanguageOption
import com.alnemex.android.chat.normalizedLanguageCodeOrNull
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel
import com.alnemex.android.ui.theme.AlneMexGlassElevated
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * Stateless apart from writing query; the selection and the closing of the picker are left
 * entirely to the caller through onSelect and onDismiss.
 */
@Composable
internal fun TranslationLanguageSettingsPickerContent(
    title: String,
    context: Context,
    onSelect: (String) -> Unit,
    options: List<TranslationLanguageOption>,
    selectedCode: String,
    query: MutableState<String>,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        // Each keystroke writes straight into the caller's MutableState, so anything reading
        // query.value recomposes with the new text.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { TranslationLanguageSearchLabel() },
            singleLine = true,
            colors = alneMexGlassTextFieldColors()
        )
        // The list is capped at 360dp and scrolls beyond that, while the title, search field and
        // dismiss row keep their places in the column.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                // The clear row hands on null; this picker's callers take "" for no language.
                with(TranslationLanguageClearButton(context) { onSelect(it.orEmpty()) }) { Content() }
            }
            // Rows are keyed by option code, so codes must be unique within options; equal keys
            // are rejected by the lazy list.
            items(options, key = { option -> option.code }) { option ->
                val selected =
                    option.code == selectedCode.normalizedLanguageCodeOrNull()
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The haptic pulse runs before onSelect, so it fires even if the
                            // callback closes the picker.
                            AlneMexActionHaptics.perform(
                                context = context.applicationContext,
                                channel = AlneMexHapticFeedbackChannel.General
                            )
                            onSelect(option.code)
                        },
                    shape = RoundedCornerShape(14.dp),
                    color = if (selected) {
                        AlneMexMintGlow.copy(alpha = 0.18f)
                    } else {
                        AlneMexGlassElevated.copy(alpha = 0.48f)
                    }
                ) {
                    TranslationLanguageLabel(option)()
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Mirrors the row taps: a haptic pulse first, then the caller decides how to close.
            TextButton(
                onClick = {
                    AlneMexActionHaptics.perform(
                        context = context.applicationContext,
                        channel = AlneMexHapticFeedbackChannel.General
                    )
                    onDismiss()
                }
            ) {
                TranslationLanguageDismissLabel()
            }
        }
    }
}
