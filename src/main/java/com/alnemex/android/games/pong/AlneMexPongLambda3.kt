package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

/**
 * Repeats AlneMexPongLambda1's label; the two objects are independent and must be edited separately.
 */
object AlneMexPongLambda3 {
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = alnemexText(
                "Beenden"
            )
        )
    }
}
