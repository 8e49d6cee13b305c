/*
 * Supplies a fixed lazy-list entry that is marked selected exactly when no language code is
 * chosen. Clicking it reports null to onSelect.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

// List entry that clears the selected translation language
private class NotSetLanguageItem(
    private val selectedCode: String?,
    private val onSelect: (String?) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // A null selectedCode highlights this row, so it acts as the "none" choice next to the
        // real options.
        GroupTranslationLanguageRow(
            alnemexText("Nicht gesetzt"),
            selectedCode == null
        ) { onSelect(null) }
    }
}
