package com.alnemex.android.ui.wallet

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * A point on the edited image, both axes from 0 (left/top) to 1 (right/bottom).
 */
data class DraftNormalizedPoint(
    val x: Float,
    val y: Float,
)

/**
 * Everything the draft editor adds to an image: strokes, emojis and the crop.
 */
data class DraftEditorDocument(
    val marks: List<DraftEditorMark> = emptyList(),
    val emojis: List<DraftEditorEmoji> = emptyList(),
    val crop: DraftNormalizedCrop = DraftNormalizedCrop.Full,
)

/**
 * Emoji scale stays between a quarter and four times its base size.
 */
internal fun Float.draftEditorNormalizedEmojiScale(): Float =
    if (isFinite()) coerceIn(0.25f, 4f) else 1f

private fun resetDraftEditorGesture(
    gestureStarted: Ref.BooleanRef,
    activePoints: SnapshotStateList<DraftNormalizedPoint>,
    cropStart: Ref.ObjectRef<DraftNormalizedPoint?>,
    cropGestureIsCommittable: Ref.BooleanRef,
) {
    gestureStarted.element = false
    activePoints.clear()
    cropStart.element = null
    cropGestureIsCommittable.element = false
}

/**
 * Ends a canvas gesture: a crop is committed only when committable (else the base comes back), a
 * stroke with points becomes a mark on the base document.
 */
internal fun finishGesture(
    gestureStarted: Ref.BooleanRef,
    tool: DraftEditorTool,
    cropGestureIsCommittable: Ref.BooleanRef,
    onDocumentCommit: (DraftEditorDocument) -> Unit,
    gestureDocument: Ref.ObjectRef<DraftEditorDocument?>,
    onDocumentChange: (DraftEditorDocument) -> Unit,
    gestureBase: Ref.ObjectRef<DraftEditorDocument?>,
    activePoints: SnapshotStateList<DraftNormalizedPoint>,
    cropStart: Ref.ObjectRef<DraftNormalizedPoint?>,
    pageIndex: Int,
    color: Long,
    strokeWidth: Float,
    opacity: Float,
) {
    if (!gestureStarted.element) return
    val base = gestureBase.element
    if (tool == DraftEditorTool.Crop) {
        val cropped = gestureDocument.element
        if (cropGestureIsCommittable.element && cropped != null) {
            onDocumentCommit(cropped)
        } else if (base != null) {
            onDocumentChange(base)
        }
    } else if (tool != DraftEditorTool.Emoji && base != null && activePoints.isNotEmpty()) {
        val mark = DraftEditorMark(pageIndex, tool, activePoints.toList(), color, strokeWidth, opacity)
        onDocumentCommit(base.copy(marks = base.marks + mark))
    }
    gestureDocument.element = null
    gestureBase.element = null
    resetDraftEditorGesture(gestureStarted, activePoints, cropStart, cropGestureIsCommittable)
}

/**
 * Drops a canvas gesture and shows the document as it was before it began; nothing is committed.
 */
internal fun cancelGesture(
    gestureStarted: Ref.BooleanRef,
    tool: DraftEditorTool,
    onDocumentChange: (DraftEditorDocument) -> Unit,
    gestureBase: Ref.ObjectRef<DraftEditorDocument?>,
    activePoints: SnapshotStateList<DraftNormalizedPoint>,
    cropStart: Ref.ObjectRef<DraftNormalizedPoint?>,
    cropGestureIsCommittable: Ref.BooleanRef,
) {
    if (!gestureStarted.element) return
    gestureBase.element?.let(onDocumentChange)
    gestureBase.element = null
    resetDraftEditorGesture(gestureStarted, activePoints, cropStart, cropGestureIsCommittable)
}
