/*
 * Decoration box for a centered name field: when displayName is blank it layers effectiveName
 * underneath as a faded, bold, single-line placeholder, and otherwise it shows the field alone.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

internal class ContactSettingsHeroBoxContent(
    private val displayName: String,
    private val effectiveName: String,
) {
    @Composable
    operator fun invoke(innerField: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.Center) {
            // isNullOrBlank treats input made only of spaces as empty, so that input still shows
            // the placeholder; return@Box skips the placeholder, and innerField is still called
            // once.
            if (!displayName.isNullOrBlank()) {
                innerField()
                return@Box
            }
            // Placeholder shown behind the empty field
            Text(
                effectiveName,
                color = Color.White.copy(alpha = 0.76f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
            // This call comes after the Text, so the Box stacks the field above the placeholder.
            innerField()
        }
    }
}
