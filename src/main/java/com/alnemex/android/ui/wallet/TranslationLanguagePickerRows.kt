/*
 * Supplies the localized search and close labels for the translation language picker.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun TranslationLanguageSearchLabel() {
    Text(alnemexText("Sprache suchen"))
}

@Composable
internal fun TranslationLanguageDismissLabel() {
    Text(alnemexText("Schliessen"))
}
