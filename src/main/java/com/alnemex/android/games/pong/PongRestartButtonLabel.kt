/*
 * Holds a single RowScope label lambda rendering alnemexText of one fixed literal as Material 3
 * Text.
 */
package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

object PongRestartButtonLabel {
    /**
     * lambda_6 forwards this instance rather than building its own.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = alnemexText(
                "Nochmal"
            )
        )
    }
}
