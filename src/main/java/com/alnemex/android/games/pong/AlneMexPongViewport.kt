/*
 * Holds the fitted field rectangle in container pixels and its scale factor.
 */
package com.alnemex.android.games.pong

internal data class AlneMexPongViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val scale: Float,
)
