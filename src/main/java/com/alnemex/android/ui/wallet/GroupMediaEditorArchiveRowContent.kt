/*
 * Draws the preview for one archive tile. When the item has a decoded bitmap and is an image, a
 * video or a PDF file, the bitmap fills the tile, cropped. In every other case a bold mint label
 * names the payload kind. The private PDF check combines the payload kind with the shared
 * attachment test on MIME type and file name.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.ui.theme.AlneMexMintGlow

internal class GroupMediaEditorArchiveRowContent(
    private val item: GroupMediaEditorArchiveItem
) {
    @Composable
    operator fun invoke() {
        val bitmap = item.mediaBitmap?.bitmap
        // A bitmap alone is not enough: audio payloads and non-PDF files that carry one still fall
        // through to the text label.
        if (bitmap != null && (item.payload.kind == AlneMexChatPayloadKind.Image || item.payload.kind == AlneMexChatPayloadKind.Video || groupPayloadIsPdf(item.payload))) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            val label = when (item.payload.kind) {
                AlneMexChatPayloadKind.Image -> alnemexText("Bild")
                AlneMexChatPayloadKind.Video -> alnemexText("Video")
                AlneMexChatPayloadKind.Audio -> alnemexText("Audio")
                // Example: kind File with a MIME type or name that the PDF test accepts gives the
                // PDF label; any other file gives the generic file label.
                AlneMexChatPayloadKind.File -> if (groupPayloadIsPdf(item.payload)) alnemexText("PDF") else alnemexText("Datei")
                else -> alnemexText("Anhang")
            }
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = label,
                    color = AlneMexMintGlow,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Only File payloads can count as PDF, so an Image payload is never treated as one, whatever its
 * MIME type or name.
 */
private fun groupPayloadIsPdf(payload: ParsedAlneMexChatPayload): Boolean =
    payload.kind == AlneMexChatPayloadKind.File && isPdfAttachment(payload.mimeType, payload.fileName)
