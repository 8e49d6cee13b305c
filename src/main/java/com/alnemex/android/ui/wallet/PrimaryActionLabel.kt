/*
 * Draws the label of a special message's primary action in black semibold labelLarge text, padded
 * 14 dp horizontally and 8 dp vertically.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

internal class PrimaryActionLabel(private val state: ChatSpecialMessageState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When state.primaryActionTitle is null, the text comes from alnemexText with a fixed key
        // instead.
        Text(
            state.primaryActionTitle ?: alnemexText("Annehmen"),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.Black,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
