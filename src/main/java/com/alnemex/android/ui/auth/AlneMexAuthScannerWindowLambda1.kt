package com.alnemex.android.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

/**
 * Row content with the retry prompt, passed through alnemexText.
 */
internal val alnemexAuthScannerWindowLambda1: @Composable RowScope.() -> Unit = {
    Text(alnemexText("Bitte erneut versuchen."))
}
