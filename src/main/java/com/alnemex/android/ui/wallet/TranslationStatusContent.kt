package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
private fun AnimatedVisibilityScope.TranslationStatusContent(translationStatusText: String?) {
    // A null status still shows the pill, with empty text, rather than hiding it.
    ComposerTranslationProgressPill(text = translationStatusText ?: "")
}
