/*
 * Wraps the canvas cancel step as a no-argument callback that forwards its captured state to
 * cancelGesture.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * The Ref holders and point list are shared objects, so cancelGesture sees their values at call
 * time, not at construction.
 */
internal class DraftEditorCanvasCancelGesture(
    private val gestureStarted: Ref.BooleanRef,
    private val tool: DraftEditorTool,
    private val onDocumentChange: (DraftEditorDocument) -> Unit,
    private val gestureBase: Ref.ObjectRef<DraftEditorDocument?>,
    private val activePoints: SnapshotStateList<DraftNormalizedPoint>,
    private val cropStart: Ref.ObjectRef<DraftNormalizedPoint?>,
    private val cropGestureIsCommittable: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        cancelGesture(gestureStarted, tool, onDocumentChange, gestureBase, activePoints, cropStart, cropGestureIsCommittable)
    }
}
