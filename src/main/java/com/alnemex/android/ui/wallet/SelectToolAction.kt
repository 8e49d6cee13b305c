package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

/**
 * Holds the three states so a caller only passes the chosen tool.
 */
private class SelectToolAction(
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
