/*
 * Draws one file entry of the chat media gallery as an item in a lazy list, using the row at the
 * given index. Tapping the card toggles the entry's selection. The inner content's open request
 * goes to onOpenAttachment with the same entry. A selected entry gets a tinted fill and a thicker
 * cyan border, and an unselected one gets the plain surface with a faint outline.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexCyan

class ChatMediaGalleryFilesItem(
    private val items: List<SqlChatGalleryItem>,
    private val renderedItems: List<SqlChatGalleryItem>,
    private val selectedSourceKeys: Set<String>,
    private val onToggleSelection: (SqlChatGalleryItem) -> Unit,
    private val onOpenAttachment: (SqlChatGalleryItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        // Index i must be valid in renderedItems as well as items, because both lists are read at
        // the same position.
        val renderItem = renderedItems[i]
        val message = renderItem.message
        val payload = renderItem.payload
        val pdfAttachment = isPdfAttachment(payload.mimeType, payload.fileName)
        // Selection is matched by stableKey, so an entry counts as selected whenever its key is in
        // the set, even if it is a different object.
        val selected = selectedSourceKeys.contains(renderItem.stableKey)
        val bitmap: Bitmap? = renderItem.mediaBitmap?.bitmap

        // The click lambda is remembered against both the callback and renderItem, so it is
        // rebuilt only when one of them changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onToggleSelection, renderItem) { { onToggleSelection(renderItem) } }),
            shape = RoundedCornerShape(8.dp),
            color = if (selected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
            } else {
                MaterialTheme.colorScheme.surface
            },
            border = BorderStroke(
                if (selected) 2.dp else 1.dp,
                if (selected) AlneMexCyan else MaterialTheme.colorScheme.outline.copy(alpha = 0.24f),
            ),
        ) {
            // The request the content passes in is ignored, and opening always uses renderItem.
            // The content object is built and invoked at once.
            ChatMediaGalleryFileItemContent(bitmap, payload, { _: ChatAttachmentOpenRequest -> onOpenAttachment(renderItem) }, message, renderItem, selected, pdfAttachment)()
        }
    }
}
