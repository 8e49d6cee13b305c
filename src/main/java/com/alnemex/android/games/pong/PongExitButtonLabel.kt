package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

/**
 * Same label as PongPauseExitButtonLabel, but a separate instance; changing one leaves the other
 * unchanged.
 */
object PongExitButtonLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = alnemexText(
                "Beenden"
            )
        )
    }
}
