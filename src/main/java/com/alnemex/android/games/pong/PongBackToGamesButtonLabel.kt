/*
 * Provides one shared RowScope label lambda that shows alnemexText of a fixed literal in a
 * Material 3 Text.
 */
package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

object PongBackToGamesButtonLabel {
    /**
     * lambda_5 forwards this same instance, so changes here reach it too.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = alnemexText(
                "Zu Spiele"
            )
        )
    }
}
