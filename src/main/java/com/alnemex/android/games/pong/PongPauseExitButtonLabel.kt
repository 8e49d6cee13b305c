package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

/**
 * Repeats PongExitButtonLabel's label; the two objects are independent and must be edited separately.
 */
object PongPauseExitButtonLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = alnemexText(
                "Beenden"
            )
        )
    }
}
