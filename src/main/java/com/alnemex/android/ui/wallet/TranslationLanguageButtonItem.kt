package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function3

/**
 * Lazy list item whose button passes null to onSelect, clearing the selection instead of picking a
 * language code.
 */
private class TranslationLanguageButtonItem(
    private val onSelect: (String?) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
            // The click lambda is remembered per onSelect, so recomposition reuses it until the
            // callback changes.
            TextButton(
                onClick = remember(onSelect) { { onSelect(null) } },
                content = `ComposableSingletons$ContactChatSettingsUiKt`.`lambda-12`,
            )
    }
}
