package com.alnemex.android.ui.wallet

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * The fullscreen viewer's vertical rail of thumbnails, with a date separator per day. A touch or
 * pointer gesture on the rail is reported from its first press to its last release (whether it
 * was touch); a tapped thumbnail goes to onClick, one clicked with a mouse or pen button to
 * onPointerButtonClick.
 */
@Composable
internal fun FullscreenMediaThumbnailStrip(
    items: List<FullscreenSqlGalleryItem>,
    activeIdentity: FullscreenSqlMediaIdentity,
    failedMediaIdentities: Set<FullscreenSqlMediaIdentity>,
    presentationState: StableTimelinePresentationState,
    thumbnailListState: LazyListState,
    onClick: (FullscreenSqlGalleryItem) -> Unit,
    onPointerButtonClick: (FullscreenSqlGalleryItem) -> Unit,
    onContentInteractionStart: () -> Unit,
    onContentInteractionFinished: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The kind of the pointer that last pressed the rail decides which click callback a selection
    // goes to.
    val lastPressWasTouch = remember { booleanArrayOf(true) }
    val stripItem = FullscreenMediaThumbnailStripItem(
        items = items,
        itemsInlined = items,
        presentationState = presentationState,
        activeIdentity = activeIdentity,
        failedIdentities = failedMediaIdentities,
        onSelect = { item -> if (lastPressWasTouch[0]) onClick(item) else onPointerButtonClick(item) },
    )
    LazyColumn(
        state = thumbnailListState,
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val touch = down.type == PointerType.Touch
                lastPressWasTouch[0] = touch
                onContentInteractionStart()
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                } while (event.changes.any { it.pressed })
                onContentInteractionFinished(touch)
            }
        },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(count = items.size, key = { index -> items[index].identity.toString() }) { index ->
            stripItem(this, index)
        }
    }
}
