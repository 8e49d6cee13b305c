/*
 * Row content for one language option: it shows displayLabel in white on a single line and ends it
 * with an ellipsis when it is too long.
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

internal class TranslationLanguageLabel(private val option: TranslationLanguageOption) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            Text(
                option.displayLabel,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                color = Color.White,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
    }
}
