/*
 * Lazy-list item that shows a "Nicht gesetzt" text button, and its click passes null to onSelect
 * instead of a language code.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import com.alnemex.android.i18n.alnemexText
import androidx.compose.runtime.remember

private class TranslationLanguageButtonItem(
    private val onSelect: (String?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
            // The click lambda is remembered per onSelect, so recompositions reuse it until a
            // different callback is passed.
            TextButton(
                onClick = remember(onSelect) { { onSelect(null) } },
                content = { Text(alnemexText("Nicht gesetzt")) },
            )
    }
}
