/*
 * Draws the displayLabel of one translation-language option as white text with padding. Because
 * the class is private, it can only be used inside this file.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.TranslationLanguageOption

private class TranslationLanguageOptionLabel(
    private val option: TranslationLanguageOption,
) {
    @Composable
    fun Content() {
        // maxLines 1 together with Ellipsis cuts long labels short with an ellipsis instead of
        // wrapping them, so each option takes one line.
        Text(
            text = option.displayLabel,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = Color.White,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
