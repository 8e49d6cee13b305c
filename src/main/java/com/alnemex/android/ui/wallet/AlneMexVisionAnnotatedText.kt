/*
 * Pairs an annotated string with an optional link URL.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.ui.text.AnnotatedString

private data class AlneMexVisionAnnotatedText(
    val text: AnnotatedString,
    val url: String?,
)
