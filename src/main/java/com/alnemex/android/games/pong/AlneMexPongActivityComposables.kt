package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda_N forwards the content of the matching Pong*ButtonLabel object, so callers share those single instances.
 */
object `ComposableSingletons$AlneMexPongActivityKt` {
    /**
     * lambda_1 and lambda_3 show the same label but point to different objects.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = PongExitButtonLabel.content
    internal val lambda_2: @Composable RowScope.() -> Unit = PongStartButtonLabel.content
    internal val lambda_3: @Composable RowScope.() -> Unit = PongPauseExitButtonLabel.content
    internal val lambda_4: @Composable RowScope.() -> Unit = PongResumeButtonLabel.content
    internal val lambda_5: @Composable RowScope.() -> Unit = PongBackToGamesButtonLabel.content
    internal val lambda_6: @Composable RowScope.() -> Unit = PongRestartButtonLabel.content
}
