/*
 * A stroke on one page; points scale with page size, width doesn't.
 */
package com.alnemex.android.ui.wallet

data class DraftEditorMark(
    val pageIndex: Int,
    val tool: DraftEditorTool,
    val points: List<DraftNormalizedPoint>,
    val color: Long,
    val strokeWidth: Float,
    val opacity: Float,
)
