/*
 * Draws one row of the translation language list. It takes items[index] and shows it as a
 * full-width rounded Surface whose content is TranslationLanguageLabel. A click passes the
 * option's code to onSelect through TranslationLanguageSelectAction. The row has a mint tint when
 * its code matches the selected code, and a glass tint otherwise.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.TranslationLanguageOption
import com.alnemex.android.chat.normalizedLanguageCodeOrNull
import com.alnemex.android.ui.theme.AlneMexGlassElevated
import com.alnemex.android.ui.theme.AlneMexMintGlow

private class TranslationLanguageItemContent(
    private val items: List<TranslationLanguageOption>,
    private val onSelect: (String) -> Unit,
    private val selectedCode: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[
            index,
        ]
        val modifier = Modifier.fillMaxWidth()
        Surface(
            modifier = modifier.clickable(onClick = remember(onSelect, option) { TranslationLanguageSelectAction(onSelect, option) }::invoke),
            shape = RoundedCornerShape(14.dp),
            color = if (option.code == selectedCode.normalizedLanguageCodeOrNull()) {
                AlneMexMintGlow.copy(alpha = 0.18f)
            } else {
                AlneMexGlassElevated.copy(alpha = 0.48f)
            },
            content = remember(option) { TranslationLanguageLabel(option) },
        )
    }

}
