/*
 * Shows a text button in a lazy list item. Tapping it plays the general haptic feedback and then
 * calls onSelect with null, which clears the chosen translation language.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.alnemex.android.i18n.alnemexText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel

internal class TranslationLanguageClearButton(
    private val context: Context,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The click lambda is rebuilt only when context or onSelect changes, so recompositions
        // hand TextButton the same instance.
        val onClick = remember(context, onSelect) {
            {
                // Haptics run before the selection callback, so the feedback fires even if
                // onSelect is slow or recomposes the list.
                AlneMexActionHaptics.perform(context.applicationContext, AlneMexHapticFeedbackChannel.General)
                onSelect(null)
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text(alnemexText("Nicht gesetzt")) },
        )
    }
}
