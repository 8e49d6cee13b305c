/*
 * Shows translation progress as a mint-tinted pill holding a small spinner and one line of status
 * text. The AnimatedVisibility-scoped wrapper passes the status into the pill.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexMintGlow

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
private fun AnimatedVisibilityScope.TranslationStatusContent(translationStatusText: String?) {
    // A null status still shows the pill and spinner, only with empty text.
    ComposerTranslationProgressPill(text = translationStatusText ?: "")
}

/**
 * Small rounded pill with a spinner and the translation status text.
 */
@Composable
internal fun ComposerTranslationProgressPill(text: String) {
    // RoundedCornerShape(50) means a 50 percent radius, so both ends stay fully rounded whatever
    // the pill's height.
    Row(
        modifier = Modifier
            .background(AlneMexMintGlow.copy(alpha = 0.16f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = AlneMexMintGlow, strokeWidth = 2.dp)
        // maxLines = 1 keeps long status text from making the pill taller.
        Text(text, color = Color.White, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}
