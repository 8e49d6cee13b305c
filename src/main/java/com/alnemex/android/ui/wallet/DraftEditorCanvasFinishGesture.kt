/*
 * Wraps the canvas finish step as a no-argument callback that forwards its captured gesture state
 * and stroke settings to finishGesture.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

internal class DraftEditorCanvasFinishGesture(
    private val gestureStarted: Ref.BooleanRef,
    private val tool: DraftEditorTool,
    private val cropGestureIsCommittable: Ref.BooleanRef,
    private val onDocumentCommit: (DraftEditorDocument) -> Unit,
    private val gestureDocument: Ref.ObjectRef<DraftEditorDocument?>,
    private val onDocumentChange: (DraftEditorDocument) -> Unit,
    private val gestureBase: Ref.ObjectRef<DraftEditorDocument?>,
    private val activePoints: SnapshotStateList<DraftNormalizedPoint>,
    private val cropStart: Ref.ObjectRef<DraftNormalizedPoint?>,
    private val pageIndex: Int,
    private val color: Long,
    private val strokeWidth: Float,
    private val opacity: Float
) : () -> Unit {
    override fun invoke() {
        // Several arguments share a type, such as the two BooleanRefs and the two document
        // ObjectRefs, so a swapped order still compiles; keep it matched to finishGesture's
        // parameter list.
        finishGesture(gestureStarted, tool, cropGestureIsCommittable, onDocumentCommit, gestureDocument, onDocumentChange, gestureBase, activePoints, cropStart, pageIndex, color, strokeWidth, opacity)
    }
}
