/*
 * Pairs two float fractions for a lazy list: the visible fraction and the scroll position
 * fraction.
 */
package com.alnemex.android.ui.wallet

private data class AlneMexLazyListScrollMetrics(
    val visibleFraction: Float,
    val positionFraction: Float
)
