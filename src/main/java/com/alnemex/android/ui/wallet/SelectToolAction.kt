/*
 * Switches the editor's active tool and resets the stroke width and opacity to that tool's
 * defaults. SelectToolAction packages this as a function object that holds the three states. The
 * defaults come from each tool's visualRange.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

internal class SelectToolAction(
    private val toolState: MutableState<DraftEditorTool>,
    private val strokeWidthState: MutableState<Float>,
    private val opacityState: MutableState<Float>,
) : (DraftEditorTool) -> Unit {
    override fun invoke(selected: DraftEditorTool) {
        selectTool(
            toolState = toolState,
            strokeWidthState = strokeWidthState,
            opacityState = opacityState,
            selected = selected,
        )
    }
}

/** Picks a tool; its stroke width and opacity start at that tool's defaults. */
internal fun selectTool(
    toolState: MutableState<DraftEditorTool>,
    strokeWidthState: MutableState<Float>,
    opacityState: MutableState<Float>,
    selected: DraftEditorTool,
) {
    // Re-selecting the active tool returns early, so width and opacity the user has already
    // adjusted are kept.
    if (toolState.value == selected) return
    toolState.value = selected
    val range = selected.visualRange
    strokeWidthState.value = range.defaultStrokeWidth
    opacityState.value = range.defaultOpacity
}

/** Stroke width (px) and opacity bounds of each tool; crop and emoji draw no strokes. */
internal val DraftEditorTool.visualRange: DraftEditorToolVisualRange
    get() = when (this) {
        DraftEditorTool.Draw -> DraftEditorToolVisualRange(2f, 8f, 32f, 0.2f, 1f, 1f)
        DraftEditorTool.Highlight -> DraftEditorToolVisualRange(8f, 24f, 64f, 0.1f, 0.4f, 0.8f)
        DraftEditorTool.Redact -> DraftEditorToolVisualRange(8f, 28f, 96f, 1f, 1f, 1f)
        // Every value is 1 for these tools, so selecting either one sets width and opacity to 1.
        DraftEditorTool.Crop, DraftEditorTool.Emoji -> DraftEditorToolVisualRange(1f, 1f, 1f, 1f, 1f, 1f)
    }
