/*
 * Supplies one RowScope label lambda that displays alnemexText of a fixed literal inside a
 * Material 3 Text.
 */
package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

object PongResumeButtonLabel {
    /**
     * lambda_4 reuses this exact instance, so editing it changes both.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = alnemexText(
                "Weiter"
            )
        )
    }
}
