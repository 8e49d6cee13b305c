/*
 * Draws the language row at a given index of the captured options list. It highlights the row
 * whose code matches the normalized form of the current selection.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alnemex.android.chat.TranslationLanguageOption
import com.alnemex.android.chat.normalizedLanguageCodeOrNull

private class TranslationLanguageOptionItem(
    private val items: List<TranslationLanguageOption>,
    private val selectedCode: String?,
    private val onSelect: (String?) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val option = items[index]
        // The comparison normalizes only selectedCode, so a stored code whose normalized form
        // equals option.code still marks this row. On click, onSelect receives option.code, not
        // the raw selectedCode.
        GroupTranslationLanguageRow(
            option.displayLabel,
            selectedCode.normalizedLanguageCodeOrNull() == option.code
        ) { onSelect(option.code) }
    }
}
