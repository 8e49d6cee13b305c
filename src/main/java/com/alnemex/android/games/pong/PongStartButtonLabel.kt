/*
 * Keeps a single RowScope label lambda showing alnemexText of one fixed literal as Material 3
 * Text.
 */
package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

object PongStartButtonLabel {
    /**
     * lambda_2 forwards this instance, so every caller of it shares one label.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = alnemexText(
                "Spiel starten"
            )
        )
    }
}
