/*
 * Drives one touch gesture on a single emoji of the draft editor. The first touch selects the
 * emoji. Each later pointer event's pan, zoom and rotation is applied to a working copy of the
 * latest document, and that copy is reported through onDocumentChange. When no pointer is pressed,
 * the final copy goes to onDocumentCommit.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.draftEditorEmojiGesture(
    onSelectedEmojiChange: (String) -> Unit,
    emoji: DraftEditorEmoji,
    imageRect: Rect,
    onDocumentChange: (DraftEditorDocument) -> Unit,
    onDocumentCommit: (DraftEditorDocument) -> Unit,
    latestDocument: State<DraftEditorDocument>
) {
    awaitFirstDown(requireUnconsumed = false)
    onSelectedEmojiChange(emoji.id)
    // Reads the current document instead of one captured earlier, so edits made before this
    // gesture are kept; if the emoji is missing there, the passed emoji is used.
    var workingDocument = latestDocument.value
    var workingEmoji = workingDocument.emojis.firstOrNull { it.id == emoji.id } ?: emoji
    var event = awaitPointerEvent()
    while (true) {
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        val rotation = event.calculateRotation()
        // Pan is in pixels and becomes a 0..1 fraction of the image, so 50 px on a 500 px wide
        // image moves x by 0.1; a size floor of 1 avoids dividing by zero.
        workingEmoji = workingEmoji.copy(
            x = (workingEmoji.x + pan.x / imageRect.width.coerceAtLeast(1f)).coerceIn(0f, 1f),
            y = (workingEmoji.y + pan.y / imageRect.height.coerceAtLeast(1f)).coerceIn(0f, 1f),
            scale = (workingEmoji.scale * zoom).draftEditorNormalizedEmojiScale(),
            rotation = (workingEmoji.rotation + rotation).coerceIn(-180f, 180f)
        )
        workingDocument = workingDocument.copy(
            emojis = workingDocument.emojis.map { item ->
                if (item.id == emoji.id) workingEmoji else item
            }
        )
        onDocumentChange(workingDocument)
        // Consuming the changes stops other pointer handlers from acting on them.
        event.changes.forEach { it.consume() }
        if (event.changes.none { it.pressed }) {
            onDocumentCommit(workingDocument)
            return
        }
        event = awaitPointerEvent()
    }
}
