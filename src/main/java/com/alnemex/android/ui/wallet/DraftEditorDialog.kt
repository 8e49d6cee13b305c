/*
 * Provides the editor dialog for an image or PDF attachment draft. Each committed document is a
 * step in DraftEditorHistory, which drives undo and redo. `shown` (liveDocument) is the document
 * on screen: gestures may change it before they commit, and it is reset to history.current
 * whenever that changes. The page bitmap is loaded off the main thread for the current page.
 * Stroke points and emoji positions are stored in 0..1 page coordinates, so they map onto any
 * displayed size. Save reads liveDocument, so it writes whatever is currently shown.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alnemex.android.i18n.alnemexText
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.toSize
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pen colour (ARGB) of each stroke tool; its width (px at the editor's 1800 px page) and opacity start at the tool's visualRange. */
private val draftEditorStrokes = mapOf(
    DraftEditorTool.Draw to 0xFFFF3B30L,
    DraftEditorTool.Highlight to 0xFFFFEB3BL,
    DraftEditorTool.Redact to 0xFF000000L,
)

/**
 * The draft editor of an image or PDF draft: its picture (a PDF page by page) with the strokes
 * drawn over it by finger (draw, highlight, redact; selectTool), emojis placed, moved and turned,
 * undo and redo; Save
 * (saveEditedCopy) writes the edited copy, which the draft then sends in place of its source.
 */
@Composable
internal fun DraftEditorDialog(draft: ChatComposerAttachmentDraft, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The history, page and emoji selection are keyed to draft.id, so another draft starts fresh.
    // The tool, width and opacity states are not keyed, so they carry over.
    val history = remember(draft.id) { DraftEditorHistory() }
    val liveDocument = remember(draft.id) { mutableStateOf(history.current) }
    var shown by liveDocument
    // This resyncs the screen after each commit, undo or redo, and discards any preview state that
    // was never committed.
    LaunchedEffect(history.current) { shown = history.current }
    val toolState = remember { mutableStateOf(DraftEditorTool.Draw) }
    // The starting width and opacity come from the Draw tool's visualRange, to match the starting
    // tool. SelectToolAction gets all three states.
    val strokeWidthState = remember { mutableStateOf(DraftEditorTool.Draw.visualRange.defaultStrokeWidth) }
    val opacityState = remember { mutableStateOf(DraftEditorTool.Draw.visualRange.defaultOpacity) }
    val onSelectTool = remember { SelectToolAction(toolState, strokeWidthState, opacityState) }
    val tool by toolState
    var page by remember(draft.id) { mutableStateOf(0) }
    val isSaving = remember { mutableStateOf(false) }
    // The source reloads whenever the draft or the page changes. Until the load finishes, the
    // placeholder has a null bitmap and a page count of 0, so neither the canvas nor the page
    // controls are drawn.
    val source by produceState(DraftEditorSource(null, 0), draft.id, page) {
        value = withContext(Dispatchers.IO) { loadDraftEditorSource(context.applicationContext, draft.effectiveUri, draft.kind, 1800, page) }
    }
    // These are the points of the stroke being drawn right now. The Canvas draws them live, before
    // they are committed.
    val activePoints = remember { mutableStateListOf<DraftNormalizedPoint>() }
    // These Ref boxes are plain mutable holders that survive recomposition. Changing them never
    // redraws anything, and the drag callbacks share them across one gesture.
    val gestureStarted = remember { Ref.BooleanRef() }
    val cropGestureIsCommittable = remember { Ref.BooleanRef() }
    val gestureDocument = remember { Ref.ObjectRef<DraftEditorDocument?>() }
    val gestureBase = remember { Ref.ObjectRef<DraftEditorDocument?>() }
    val cropStart = remember { Ref.ObjectRef<DraftNormalizedPoint?>() }
    val density = LocalDensity.current
    var imageSize by remember { mutableStateOf(IntSize.Zero) }
    var selectedEmojiId by remember(draft.id) { mutableStateOf<String?>(null) }
    // This gives the emoji gesture the newest document, even though its pointerInput restarts only
    // when the emoji id or the image size changes.
    val latestDocument = rememberUpdatedState(shown)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = onDismiss) { Text(alnemexText("Abbrechen")) }
                TextButton(onClick = remember(history) { UndoAction(history) }, enabled = history.canUndo) { Text(alnemexText("Rueckgaengig")) }
                TextButton(onClick = remember(history) { RedoAction(history) }, enabled = history.canRedo) { Text(alnemexText("Wiederholen")) }
                // isSaving is set before the launch, so the button disables at once and a second
                // tap cannot start another save.
                IconButton(
                    enabled = !isSaving.value,
                    onClick = {
                        isSaving.value = true
                        scope.launch { saveEditedCopy(context, draft, onDismiss, liveDocument, isSaving) }
                    },
                ) { SaveEditorIcon(isSaving) }
            }
            // The tool row lists the three stroke tools in the map's order and then Emoji. The
            // selected tool is shown in white.
            Row(modifier = Modifier.fillMaxWidth()) {
                (draftEditorStrokes.keys + DraftEditorTool.Emoji).forEach { each ->
                    TextButton(onClick = { onSelectTool(each) }) {
                        Text(alnemexText(each.name), color = if (each == tool) Color.White else Color.Gray)
                    }
                }
            }
            // The emoji tool places the tapped emoji in the middle of the page; it is then moved,
            // scaled and turned with the fingers (draftEditorEmojiGesture).
            if (tool == DraftEditorTool.Emoji) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    chatReactionPickerEmojis.forEach { value ->
                        TextButton(onClick = {
                            val placed = DraftEditorEmoji(UUID.randomUUID().toString(), page, value, 0.5f, 0.5f, 1f, 0f)
                            history.commit(history.current.copy(emojis = history.current.emojis + placed))
                            selectedEmojiId = placed.id
                        }) { Text(value) }
                    }
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                source.bitmap?.let { bitmap ->
                    Box(modifier = Modifier.aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)).onSizeChanged { imageSize = it }) {
                        Image(bitmap.asImageBitmap(), contentDescription = draft.displayName, modifier = Modifier.fillMaxSize())
                        // Emoji has no entry in the map, so its colour is 0.
                        val color = draftEditorStrokes[tool] ?: 0L
                        val width = strokeWidthState.value
                        val opacity = opacityState.value
                        Canvas(
                            modifier = Modifier.fillMaxSize().pointerInput(tool, page) {
                                // A point is divided by the canvas size and clamped. For example,
                                // a touch at (450, 300) on a 900×600 canvas becomes (0.5, 0.5),
                                // and a drag past the right edge is held at x = 1.
                                fun Offset.normalized(size: IntSize) = DraftNormalizedPoint(
                                    (x / size.width).coerceIn(0f, 1f), (y / size.height).coerceIn(0f, 1f),
                                )
                                // At drag start, the current document is saved as the gesture's
                                // base, and the first point is recorded.
                                detectDragGestures(
                                    onDragStart = { start ->
                                        gestureStarted.element = true
                                        gestureBase.element = history.current
                                        activePoints += start.normalized(size)
                                    },
                                    onDrag = { change, _ -> activePoints += change.position.normalized(size) },
                                    onDragEnd = DraftEditorCanvasFinishGesture(
                                        gestureStarted, tool, cropGestureIsCommittable, history::commit, gestureDocument,
                                        { shown = it }, gestureBase, activePoints, cropStart, page, color, width, opacity,
                                    ),
                                    onDragCancel = DraftEditorCanvasCancelGesture(
                                        gestureStarted, tool, { shown = it }, gestureBase, activePoints, cropStart, cropGestureIsCommittable,
                                    ),
                                )
                            },
                        ) {
                            // Stroke widths are kept in source-bitmap pixels and scaled to the
                            // displayed width. For example, a width of 18 on an 1800 px bitmap
                            // shown at 900 px draws at 9 px.
                            val scale = size.width / bitmap.width
                            // The stroke in progress is drawn last, above the committed marks of
                            // this page.
                            val active = if (activePoints.isEmpty()) emptyList() else listOf(DraftEditorMark(page, tool, activePoints.toList(), color, width, opacity))
                            (shown.marks.filter { it.pageIndex == page } + active).forEach { mark ->
                                val path = Path().apply {
                                    // Each mark needs at least one point, because first() throws
                                    // on an empty list.
                                    moveTo(mark.points.first().x * size.width, mark.points.first().y * size.height)
                                    mark.points.forEach { lineTo(it.x * size.width, it.y * size.height) }
                                }
                                // The stored ARGB value is cut to an Int colour, and the mark's
                                // opacity then replaces its alpha.
                                drawPath(
                                    path, Color(mark.color.toInt()).copy(alpha = mark.opacity),
                                    style = Stroke(mark.strokeWidth * scale, cap = StrokeCap.Round, join = StrokeJoin.Round),
                                )
                            }
                        }
                        // Only emojis on the current page are drawn. They are sized and placed
                        // from the laid-out image size and turned by their rotation, and the
                        // selected one gets a faint white backing.
                        shown.emojis.filter { it.pageIndex == page }.forEach { emoji ->
                            val metrics = draftEditorEmojiPreviewMetrics(emoji, imageSize.width.toFloat(), imageSize.height.toFloat())
                            Text(
                                emoji.value,
                                fontSize = with(density) { metrics.textSizePx.toSp() },
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .offset { IntOffset(metrics.leftPx.roundToInt(), metrics.topPx.roundToInt()) }
                                    .size(with(density) { metrics.boxSizePx.toDp() })
                                    .graphicsLayer(rotationZ = emoji.rotation)
                                    .background(if (emoji.id == selectedEmojiId) Color.White.copy(alpha = 0.2f) else Color.Transparent)
                                    .pointerInput(emoji.id, imageSize) {
                                        // Each gesture on an emoji is limited to the image's
                                        // bounds. It can update the document on screen while
                                        // moving and commit to the history.
                                        awaitEachGesture {
                                            draftEditorEmojiGesture(
                                                { selectedEmojiId = it }, emoji, Rect(Offset.Zero, imageSize.toSize()),
                                                { shown = it }, history::commit, latestDocument,
                                            )
                                        }
                                    },
                            )
                        }
                    }
                }
            }
            // The page controls appear only for a source with more than one page. The buttons are
            // disabled at the first and last page, which keeps the page within 0..pageCount−1, and
            // the counter shows 1-based numbers.
            if (source.pageCount > 1) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = { page -= 1 }, enabled = page > 0) { Text("<") }
                    Text("${page + 1} / ${source.pageCount}", color = Color.White, modifier = Modifier.align(Alignment.CenterVertically))
                    TextButton(onClick = { page += 1 }, enabled = page < source.pageCount - 1) { Text(">") }
                }
            }
        }
    }
}
