/*
 * Tests finishGesture directly against a DraftEditorHistory, with no UI. The gesture state lives
 * in Ref boxes and a snapshot list, all passed into the function. The tests check two cases. A
 * finished Draw stroke becomes one undoable mark and resets the gesture state. A finish that never
 * started commits nothing, and a crop flagged not committable is dropped, which restores the full
 * crop on screen.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.mutableStateListOf
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DraftEditorGestureTest {
    /**
     * A new history holds one retained entry, as the second test checks.
     */
    private val history = DraftEditorHistory()
    private val shown = mutableListOf<DraftEditorDocument>()
    private val started = Ref.BooleanRef()
    private val committable = Ref.BooleanRef()
    private val live = Ref.ObjectRef<DraftEditorDocument?>()
    private val base = Ref.ObjectRef<DraftEditorDocument?>()
    private val points = mutableStateListOf<DraftNormalizedPoint>()
    private val cropStart = Ref.ObjectRef<DraftNormalizedPoint?>()

    /**
     * Commits go to the history, and every document the function shows is recorded in `shown`.
     */
    private fun finish(tool: DraftEditorTool) = finishGesture(
        started, tool, committable, history::commit, live, { shown += it }, base, points, cropStart,
        0, 0xFFFF0000, 4f, 1f,
    )

    @Test
    fun aStrokeBecomesAMarkAndCanBeUndone() {
        // Setting `started` and `base` stands in for the start of a gesture.
        started.element = true
        base.element = history.current
        points += listOf(DraftNormalizedPoint(0.1f, 0.1f), DraftNormalizedPoint(0.4f, 0.5f))
        finish(DraftEditorTool.Draw)
        assertEquals(1, history.current.marks.size)
        assertEquals(2, history.current.marks.single().points.size)
        assertFalse(started.element)
        assertTrue(points.isEmpty())
        history.undo()
        assertTrue(history.current.marks.isEmpty())
    }

    @Test
    fun aTooSmallCropIsDroppedAndAFinishWithoutStartDoesNothing() {
        // Finishing a gesture that never started (a harmless mistake) commits nothing.
        finish(DraftEditorTool.Draw)
        // Still only the initial entry.
        assertEquals(1, history.retainedEntryCount)
        started.element = true
        base.element = history.current
        // A crop only 0.01 wide, with committable set to false.
        live.element = history.current.copy(crop = DraftNormalizedCrop(0.5f, 0.5f, 0.51f, 0.9f))
        committable.element = false
        finish(DraftEditorTool.Crop)
        assertEquals(1, history.retainedEntryCount)
        // The last shown document falls back to the full crop.
        assertEquals(DraftNormalizedCrop.Full, shown.last().crop)
    }
}
