package com.alnemex.android.games.pong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda_N forwards AlneMexPongLambdaN.content, so callers share those single instances.
 */
object `ComposableSingletons$AlneMexPongActivityKt` {
    /**
     * lambda_1 and lambda_3 show the same label but point to different objects.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = AlneMexPongLambda1.content
    internal val lambda_2: @Composable RowScope.() -> Unit = AlneMexPongLambda2.content
    internal val lambda_3: @Composable RowScope.() -> Unit = AlneMexPongLambda3.content
    internal val lambda_4: @Composable RowScope.() -> Unit = AlneMexPongLambda4.content
    internal val lambda_5: @Composable RowScope.() -> Unit = AlneMexPongLambda5.content
    internal val lambda_6: @Composable RowScope.() -> Unit = AlneMexPongLambda6.content
}
