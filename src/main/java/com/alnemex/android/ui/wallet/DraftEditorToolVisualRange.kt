/*
 * Lower bounds, defaults and upper bounds for a tool's stroke width and opacity settings.
 */
package com.alnemex.android.ui.wallet

data class DraftEditorToolVisualRange(
    val minimumStrokeWidth: Float,
    val defaultStrokeWidth: Float,
    val maximumStrokeWidth: Float,
    val minimumOpacity: Float,
    val defaultOpacity: Float,
    val maximumOpacity: Float,
)
